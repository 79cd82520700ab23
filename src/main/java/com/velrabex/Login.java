/*
 * Phone-number login screen. init fills an autocomplete list with the names saved in the local
 * person table. Tapping login checks the number, shows a loading overlay, disables the inputs and
 * runs Task, which posts the number and an MD5 hash of the password. When the reply gives code 1,
 * the number is added to the person table and the parsed Data is saved through MyUtils and read
 * back into the application. The screen then opens Home unless a status extra was passed, and
 * finishes.
 */
package com.velrabex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velrabex.base.BaseTitleActivity;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.HttpUtils;
import com.draratia.pkapp.util.JsonUtil;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.Loading;
import com.draratia.pkapp.util.MD5;
import com.draratia.pkapp.util.MySql;
import com.draratia.pkapp.util.MyUtils;
import com.draratia.pkapp.util.PublicUtil;
import com.draratia.pkapp.util.UILApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Login extends BaseTitleActivity implements View.OnClickListener{
    private View view;
    private String json_str;
    private AutoCompleteTextView user;
    private EditText password;
    private Button mLogin;
    /**
     * Holds the saved login names for the suggestions; its size also supplies the id of the next
     * row that add inserts.
     */
    private List<String> list_name;
    private List<NameValuePair> pairList;
    private Loading loading;
    private MySql sql;
    private Data data;
    /**
     * Taken from the "status" extra; when it is non-empty, a successful login only finishes this
     * screen instead of opening Home.
     */
    private String status;
    UILApplication app;
  

	@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
}
    public void login(){
    	 Task task=new Task();
    	 task.execute();
    }
   /**
    * Returns the server code, or 0 when JsonUtil yields no res object. When res exists, a new Data
    * replaces the previous one and PublicUtil fills it and the application from res. A failure
    * there is only printed, and the code is still read from the map.
    */
   public  int parseJson(String str){
    	int code=0;
    	JsonUtil ju=new JsonUtil();
    	HashMap<String,Object> map=ju.parseJson(this, str, 0);
    	JSONObject res=(JSONObject) map.get("res");
    	if(res!=null){
    		try {
    			data=new Data();
    			PublicUtil pu=new PublicUtil();
        		pu.save(app, data, res);
			} catch (Exception e) {
				e.printStackTrace();
			}
    		code=(Integer) map.get("code");
    	}
    	return code;
    }  
    /**
     * Only the length is checked: any 11 characters pass, while a 10-character entry shows the
     * toast and returns false.
     */
    public boolean check(){
    	boolean b=false;
    	if(user.getText().toString().length()!=11){
    		Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
    	}else{
    		b=true;
    	}
    	return b;
    }
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.re0){
			finish();
		}
		if(v.getId()==R.id.find_password){
			startActivity(FindPassword1.class);
			defaultFinish();
		}
		if(v.getId()==R.id.register){
			startActivity(Register1.class);
			defaultFinish();
		}
		// The inputs and the register and find-password links stay disabled until onPostExecute
		// re-enables them, which prevents a second request while one is running.
		if(v.getId()==R.id.login){
			if(check()){
				loading=new Loading(getLayoutInflater(),(RelativeLayout)findViewById(R.id.loading_parent));
				loading.startTranslucent();
				login();
				user.setEnabled(false);
				password.setEnabled(false);
				mLogin.setEnabled(false);
				findViewById(R.id.register).setEnabled(false);
				findViewById(R.id.find_password).setEnabled(false);
			}
		}
	}
	class Task extends AsyncTask<Void, Void, String>{
		@Override
		protected String doInBackground(Void... params) {
			// When offline, the task returns null without sending anything, and onPostExecute
			// still runs with that null.
			if(!isNetworkConnected(Login.this)){
				return null;
			}
			BasicNameValuePair nv1=new BasicNameValuePair("tel",user.getText().toString());
			BasicNameValuePair nv2=new BasicNameValuePair("pwd",MD5.MD5(password.getText().toString()));
			pairList=new ArrayList<NameValuePair>();
			pairList.add(nv1);
			pairList.add(nv2);
			json_str=HttpUtils.HTTPPost("https://api.studio.example/user/login",pairList);
			LhyUtils.log("login:"+json_str);
			return json_str;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Controls are re-enabled for every outcome, so a failed or offline attempt can be
			// retried; navigation happens only for code 1.
			loading.stop();
			user.setEnabled(true);
			password.setEnabled(true);
			mLogin.setEnabled(true);
			findViewById(R.id.register).setEnabled(true);
			findViewById(R.id.find_password).setEnabled(true);
			int code=parseJson(result);
			if(code==1){
				try {
					add();
				} catch (Exception e) {
					e.printStackTrace();
				}
				MyUtils util=new MyUtils();
				util.save(Login.this, data);
   			    util.read(Login.this, app);
   			    if(TextUtils.isEmpty(status)){
   			    	startActivity(Home.class);
   			    }
				defaultFinish();
			}
		}
	}
    /**
     * True only when a context is given and the connectivity service reports an active network
     * that isAvailable. A null context or no active network gives false.
     */
    public boolean isNetworkConnected(Context context) {  
	    if (context != null) {  
	        ConnectivityManager mConnectivityManager = (ConnectivityManager) context  
	                .getSystemService(Context.CONNECTIVITY_SERVICE);  
	        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();  
	        if (mNetworkInfo != null) {  
	            return mNetworkInfo.isAvailable();  
	        }  
	    }  
	    return false;  
	}  

    /**
     * Appends the current phone number with id equal to list_name.size(): with three saved names,
     * the new row gets id 3. No existing row is looked up, so logging in again with the same
     * number adds another row.
     */
    public void add(){
    	SQLiteDatabase sdb=sql.getWritableDatabase();
    	sdb.execSQL("insert into person(id,name) values(?,?)", new Object[]{list_name.size(), user.getText().toString()});
    }
    public void del(){
    	SQLiteDatabase sdb=sql.getWritableDatabase();
    	sdb.execSQL("delete from person where id=2");
    }
    public void alter(){
    	SQLiteDatabase sdb=sql.getWritableDatabase();
    	sdb.execSQL("update person set name='world' where id=2");
    }
    /**
     * Appends every name with id 0 or more to list_name in row order without clearing it first,
     * which is why init calls it once on a freshly created list.
     */
    public void select(){
	    	SQLiteDatabase sdb=sql.getWritableDatabase();
			Cursor cursor=sdb.rawQuery("select name from person where id>=?", new String[]{"0"});
			 for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
		    	String str=cursor.getString(cursor.getColumnIndex("name"));
		    	list_name.add(str);
		     }
    } 
    public void create(){
    	SQLiteDatabase sdb=sql.getWritableDatabase();
    	sdb.execSQL("create table person( id integer ,name varchar(20))");
     }
    @Override
    protected void onRestart() {
    	super.onRestart();
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean boo=true;
    	// A back-key press finishes the screen and reports the key as handled; other keys get the
    	// default handling.
    	if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
     		finish();
    	}else{
     		boo=super.onKeyDown(keyCode, event);
    	}
    	return boo; 
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

   @Override
    public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	    MobclickAgent.onPageStart(this.getClass().toString());
    }

    @Override
	   public void onPause() {
	   super.onPause();
	   MobclickAgent.onPause(this);
	   MobclickAgent.onPageEnd(this.getClass().toString());
	   }
	@Override
	protected void setContent() {
		getContent().addView(view);
		
	}
	@Override
	protected void init() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		sql=MySql.getInstance(this);
        list_name=new ArrayList<String>();
        // select needs sql and the new list, and it must run before the adapter is built so the
        // saved names appear in the suggestions.
        select();
    	app=(UILApplication) getApplication();
    	ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, R.layout.text, list_name);
        user.setAdapter(adapter);
    	status=getIntent().getStringExtra("status");
    	findViewById(R.id.register).setOnClickListener(this);
    	findViewById(R.id.find_password).setOnClickListener(this);
    	findViewById(R.id.login).setOnClickListener(this);
    	findViewById(R.id.re0).setOnClickListener(this);
    	hideView(1,2,3);
    	setTitleName("请先登录");
    	setContentBackgourndColor(0xfffcfcfc);
	}

	@Override
	protected void setupView() {
		// user, password and mLogin come from this inflated view, so setupView must have run
		// before init and setContent use them.
		view=getLayoutInflater().inflate(R.layout.login,null);
        user=(AutoCompleteTextView) view.findViewById(R.id.user);
        password=(EditText) view.findViewById(R.id.password);
        mLogin=(Button) view.findViewById(R.id.login);
	}
}
