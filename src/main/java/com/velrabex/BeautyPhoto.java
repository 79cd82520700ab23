/*
 * Shows the device's images, newest first, in a grid next to two switchable fragment tabs, and
 * uploads picked or freshly shot photos. The media store query fills list, and the grid maps every
 * position except 0 (the camera cell) to list index i - 1. Tapping a photo toggles its isCheck
 * flag and records its index in check. The right title button then uploads each checked file, and
 * release turns each successful upload response into a TaskBeauty publish request that broadcasts
 * a refresh. setupView and init must already have created gv, list, check and the fragments before
 * onCreate's query runs.
 */
package com.velrabex;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.PauseOnScrollListener;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.ParseJson;
import com.draratia.pkapp.util.UILApplication;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BeautyPhoto extends BaseTitleActivity implements View.OnClickListener {


    /**
     * Root layout inflated in setupView and attached in setContent; the tabs and the grid are
     * looked up inside it.
     */
    private View view;
    /**
     * Read only in onKeyDown, which forwards keys to NetworkPhoto when this holds a NetworkPhoto.
     */
    public Fragment fg;
    private BitmapUtils bitmapUtils;
    private GridView gv;
    private BaseAdapter adapter;

    /**
     * One Data per gallery image, in query order; each entry's isCheck mirrors its grid checkbox.
     */
    private List<Data> list;
    private List<TextView> listText;
    private List<Fragment> listFragment;
    /**
     * Keys are the list indexes currently checked, and each value equals its key, so the map works
     * as a set and checking the same index twice keeps one entry.
     */
    private Map<Integer, Integer> check;
    private String UPLOAD = "https://api.photoapp.example/main/attachment/upload?position=avatar&auth_key_id="; // the key is added at upload time: it is set only once the user has logged in
    /**
     * The camera writes its picture to this path, and onActivityResult uploads the same path.
     */
    private final String PHOTOURI = "/mnt/sdcard/xm_parami.jpg";

    private TextView text_girl;
    private TextView text_network;
    /**
     * True while the first tab is selected; the upload flows use it to decide whether to switch
     * back to the first fragment.
     */
    private boolean oneTab = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sorting by DATE_ADDED DESC puts the newest images first; the DATA column holds each
        // image's file path.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media.DATE_ADDED+" DESC");
        cursor.moveToFirst();
        // On an empty result moveToFirst finds no row and isAfterLast is already true, so no Data
        // is added and the grid shows only the camera cell.
        while (!cursor.isAfterLast()){
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            Data d = new Data();
            d.image = path;
            list.add(d);
            cursor.moveToNext();
        }


        bitmapUtils = new BitmapUtils(this);
        // With pauseOnScroll false and pauseOnFling true, bitmap loading pauses only while the
        // grid is flinging.
        gv.setOnScrollListener(new PauseOnScrollListener(bitmapUtils, false, true));
        setAdapter();
        setItemClick();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean goBack = false;
        if (fg != null && fg instanceof NetworkPhoto){
            // The static NetworkPhoto.onKeyDown reports whether it consumed the key; true stops
            // the back key from closing the activity.
            goBack = NetworkPhoto.onKeyDown(keyCode, event);
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            /*
             * 根据返回键的不同情况进行不同的操作
             */
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK: {
                    if (goBack){
                        return true;
                    }
                    // After finish the break still falls through to super.onKeyDown at the end.
                    finish();
                }
                break;

                default:
                    return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setAdapter(){
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // One extra cell for the camera tile at position 0; an empty gallery still gives a
                // count of 1.
                return list.size()+1;
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Recycled cells keep their old state, so both branches below always set the
                // checkbox visibility, and photo cells always set the checked state.
                if (view == null){
                    view = getLayoutInflater().inflate(R.layout.beautyphoto_grid, null);
                }
                ImageView img = (ImageView) view.findViewById(R.id.imageView1);
                CheckBox box = (CheckBox) view.findViewById(R.id.checkBox1);
                if (i == 0){
                    img.setImageResource(R.drawable.camera);
                    box.setVisibility(View.INVISIBLE);
                }else{
                    box.setVisibility(View.VISIBLE);
                    // Position i shows list entry i - 1, for example position 3 shows list index
                    // 2, with a leading slash added to its path.
                    bitmapUtils.display(img, "/"+list.get(i-1).image);
                    if (list.get(i-1).isCheck){
                        box.setChecked(true);
                    }else{
                        box.setChecked(false);
                    }
                }
                return view;
            }
        };
        gv.setAdapter(adapter);
    }

    public void setItemClick(){
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 launches the camera with request code 1 and EXTRA_OUTPUT pointing at
                // PHOTOURI; onActivityResult checks only the result code.
                if (i == 0){
                    Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(PHOTOURI)));
                    startActivityForResult(it, 1);
                }else{
                    // grid position 0 is the camera cell, so photos start at i - 1
                    int index = i - 1;
                    // The clicked cell's checkbox is toggled directly, so the grid does not need
                    // to be refreshed for a single tap.
                    CheckBox box = (CheckBox) view.findViewById(R.id.checkBox1);
                    Data data = list.get(index);
                    if (box.isChecked()){
                        box.setChecked(false);
                        data.isCheck = false;
                        // index is boxed to an Integer, so this removes that key from the map
                        // rather than acting on a position.
                        check.remove(index);
                    }else{
                        box.setChecked(true);
                        data.isCheck = true;
                        check.put(index,index);
                    }
                    list.set(index, data);
                }
            }
        });
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.re0:
                // The title back button first steps back through NetworkPhoto's shared web history
                // and closes the activity only when no history is left.
                if (NetworkPhoto.web != null && NetworkPhoto.web.canGoBack()){
                    NetworkPhoto.web.goBack();
                }else {
                    finish();
                }
                LhyUtils.umengEvent(this, BeautyPhoto.class + "/back", null);
                break;
            case R.id.linear_girl:
                switchContent(listFragment.get(0), "GirlPhoto");
                changeDrawable(0);
                oneTab = true;
                LhyUtils.umengEvent(this, BeautyPhoto.class+"/delete", null);
                break;
            case R.id.linear_network:
                switchContent(listFragment.get(1), "Netwok");
                LhyUtils.umengEvent(this, BeautyPhoto.class+"/network", null);
                changeDrawable(1);
                oneTab = false;
                break;
            case R.id.re4:
                // With no login key, Login opens with a status extra and break skips the upload,
                // so checked photos stay checked.
                if (TextUtils.isEmpty(UILApplication.keyId)){
                    Bundle bundle = new Bundle();
                    bundle.putString("status", "status");
                    startActivity(Login.class, bundle);
                    break;
                }
                // The button acts as a toggle. If the grid is hidden, it shows the grid and sets
                // the title to 确认. If the grid is visible, it uploads. For example, checking grid
                // cells 2 and 5 stores indexes 1 and 4; the next press uploads list[1] and
                // list[4], clears their flags, hides the grid and restores 上传.
                if (gv.getVisibility() == View.VISIBLE){
                    if (oneTab){
                        // Showing the grid always switches to the second fragment without changing
                        // oneTab, so this returns to the first fragment only when that was the
                        // selected tab.
                        switchContent(listFragment.get(0), "");
                    }
                    gv.setVisibility(View.GONE);
                    setRightTitleName("上传");
                    Set<Integer> key = check.keySet();
                    Iterator<Integer> it = key.iterator();
                    while (it.hasNext()){
                        int s = it.next();
                        // Each checked file is sent as its own request, in HashMap key order
                        // rather than the order of tapping, and a toast is shown for each one.
                        upload(UPLOAD + UILApplication.keyId, list.get(s).image);
                        list.get(s).isCheck = false;
                        showShortToast("正在上传...");
                    }
                    // check is cleared only after the loop, because clearing it during iteration
                    // would break the iterator; notifyDataSetChanged then redraws the
                    // now-unchecked boxes.
                    check.clear();
                    adapter.notifyDataSetChanged();
                }else{
                    switchContent(listFragment.get(1), "");
                    gv.setVisibility(View.VISIBLE);
                    setRightTitleName("确认");
                }

                break;
        }
    }

    /**
     * ParseJson.parseUpload turns the upload reply into a map, and its "path" entry becomes the
     * picture URL sent by TaskBeauty. The path argument only gates the step and is not sent.
     */
    public void release(String object, String path){
        ParseJson pj = new ParseJson();
        HashMap map = pj.parseUpload(this, object);
        if (path != null && map != null){
            String savePath = (String) map.get("path");
            TaskBeauty tb = new TaskBeauty(savePath);
            tb.execute("https://api.photoapp.example/user/meitu/publish");
        }
    }

    /**
     * Sends an asynchronous multipart POST with the file as the "file" body part; the result
     * arrives later in the callback, not as a return value.
     */
    public void upload(String url, String path){
        RequestParams params = new RequestParams();
        params.addHeader("name", "value");
        params.addQueryStringParameter("name", "value");
        params.addBodyParameter("name", "value");
        params.addBodyParameter("file", new File(path));

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                // isUploading is true while the request body is being sent and false while the
                // reply is being read.
                if (isUploading) {
                    log("upload: " + current + "/" + total);
                } else {
                    log("reply: " + current + "/" + total);
                }
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                release(responseInfo.result, url);
                log("reply: " + responseInfo.result);
            }


            @Override
            public void onFailure(HttpException error, String msg) {
                log(error.getExceptionCode() + ":" + msg);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture changes nothing; on success the grid is hidden the same way as in
        // the manual upload branch before PHOTOURI is uploaded.
        if (resultCode == RESULT_OK){
            if (oneTab){
                switchContent(listFragment.get(0), "");
            }
            gv.setVisibility(View.GONE);
            setRightTitleName("上传");
            upload(UPLOAD + UILApplication.keyId, PHOTOURI);
            showShortToast("正在上传...");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking starts here and is paired with onPageEnd in onPause.
        MobclickAgent.onPageStart(getClass().toString());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().toString());
        MobclickAgent.onPause(this);
    }

    public void switchContent(Fragment want_show, String marker) {
        // 切换碎片

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (!want_show.isAdded()) { // 先判断是否被add过
            ft.add(R.id.frame, want_show, marker); // add下一个到Activity中
            ft.addToBackStack(null);
        }

        // Every added fragment is hidden, including want_show, and then only want_show is shown,
        // so exactly one fragment is visible after each switch.
        for (int i = 0; i < listFragment.size(); i++) {
            if (listFragment.get(i).isAdded()) {
                ft.hide(listFragment.get(i)); // 隐藏其他的fragment
            }
        }
        ft.show(want_show); // 显示指定的Fragment

        // Allowing state loss keeps the commit from throwing when this runs after the activity
        // state is saved, such as from onActivityResult.
        ft.commitAllowingStateLoss(); // 提交事务操作
    }

    /**
     * Gives the text at position i the highlight colour and the others the grey colour; an i
     * outside listText's range leaves every tab grey.
     */
    public void changeDrawable(int i){
        for (int j = 0 ; j < listText.size(); j++){
            TextView text = listText.get(j);
            if (j == i){
                text.setTextColor(0xff2188d0);
            }else{
                text.setTextColor(0xff8f8f8f);
            }
        }
    }

    /**
     * Publishes one uploaded picture. setSuperKeyValue supplies the form pairs, with the server
     * path from the upload reply sent as picture[0][url], and processData broadcasts the refresh
     * action.
     */
    class TaskBeauty extends BaseThread {

        String path;

        public TaskBeauty(String path){
            this.path = path;
        }

        @Override
        public ArrayList<NameValuePair> setSuperKeyValue() {

            NameValuePair keyvalue = new BasicNameValuePair("picture[0][url]", path);
            ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(keyvalue);
            return list;
        }

        @Override
        public void processData(HashMap<String, Object> data) {
            Intent intent = new Intent("com.velrabex.refresh_photo");
            sendBroadcast(intent);
        }
    }



    @Override
    protected void setContent() {
        getContent().addView(view);
    }

    @Override
    protected void init() {
        view.findViewById(R.id.linear_girl).setOnClickListener(this);
        view.findViewById(R.id.linear_network).setOnClickListener(this);

        // re0 and re4 are looked up on the activity instead of in view, because they belong to the
        // title bar.
        findViewById(R.id.re0).setOnClickListener(this);
        findViewById(R.id.re4).setOnClickListener(this);

        findViewById(R.id.re4).setVisibility(View.VISIBLE);

        // The order matters: index 0 is GirlPhoto and index 1 is NetworkPhoto, matching the
        // listText order and the indexes used by onClick and changeDrawable.
        listFragment = new ArrayList<Fragment>();
        listFragment.add(new GirlPhoto());
        listFragment.add(new NetworkPhoto());
        list = new ArrayList<Data>();
        listText = new ArrayList<TextView>();
        listText.add(text_girl);
        listText.add(text_network);

        check = new HashMap<Integer, Integer>();

        hideView(1, 2, 3);

        setTitleName("美图");
        setRightTitleName("上传");

        // Starts on the first tab, which matches oneTab's initial value of true.
        switchContent(listFragment.get(0), "");
        changeDrawable(0);
    }

    @Override
    protected void setupView() {
        // init reads view, text_girl and text_network, so these fields must be assigned before it
        // runs.
        view = getLayoutInflater().inflate(R.layout.beauty_photo, null);
        gv = (GridView) view.findViewById(R.id.gridView1);
        text_girl = (TextView) view.findViewById(R.id.text_girl);
        text_network = (TextView) view.findViewById(R.id.text_network);
    }
}
