/*
 * Shows a one-field suggestion form under a title bar, sends its text to the suggestion service
 * and closes once a reply is processed. setupView inflates the layout and looks up its views, init
 * attaches listeners, and setContent places the view into the base content container, so setupView
 * has to run before the other two. Tapping submit with empty text only shows a toast; otherwise
 * the button is disabled and greyed and a Task posts the text as the content field. The back
 * control hides the soft keyboard before finishing.
 */
package com.velrabex;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Advace extends BaseTitleActivity implements View.OnClickListener{
	
	private View view;
	private EditText advace;
	private Button submit;
	/** Called when the activity is first created. */
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * An empty field is checked by length, so text made only of spaces still counts as a
     * suggestion and is sent.
     */
    public void submit(){
    	if(advace.getText().length()==0){
    		Toast.makeText(Advace.this, "您好像还没有填建议哦", Toast.LENGTH_SHORT).show();
    	}else{
    		// Disabling the button before the request starts keeps a second tap from sending the
    		// same suggestion twice.
    		submit.setEnabled(false);
    		submit.setBackgroundResource(R.drawable.shape_disable);
    		Task task=new Task();
            task.execute("https://api.app.example/main/service/suggest");
    	}
    }

	@Override
	public void onClick(View v) {
		
		if(v.getId()==R.id.submit){
			submit();
		}
		if(v.getId()==R.id.re0){
			// getCurrentFocus is null when no view holds focus, so the keyboard is only hidden
			// when there is a window token to hide it from.
			if(getCurrentFocus()!=null){
    			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    		    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);    
    		}
			finish();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The analytics session and page timing begun here are closed by the matching calls in
		// onPause.
		MobclickAgent.onResume(this);//begin stage.
		MobclickAgent.onPageStart(getClass().toString());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);//end stage.
		MobclickAgent.onPageEnd(getClass().toString());
	}

	@Override
	protected void setContent() {
		getContent().addView(view);
	}

	@Override
	protected void init() {
		submit.setOnClickListener(this);
		findViewById(R.id.re0).setOnClickListener(this);
		hideView(1,2,3);
		setTitleName("产品建议");
	}

	@Override
	protected void setupView() {
		view=getLayoutInflater().inflate(R.layout.advace, null);
		advace=(EditText)view.findViewById(R.id.advace);
		submit=(Button)view.findViewById(R.id.submit);
	}
	
	class Task extends BaseThread{

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			
			// The request carries a single pair, content, holding the field's text.
			String str=advace.getText().toString()==null?"":advace.getText().toString();
			BasicNameValuePair pair=new BasicNameValuePair("content", str);
			ArrayList<NameValuePair> list=new ArrayList<NameValuePair>();
			list.add(pair);
			return list;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			
			// Any reply that reaches processData closes the form; the map's contents are not read.
			Advace.this.finish();
		}
		
	}
}
