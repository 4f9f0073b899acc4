/*
 * Downloads a post list as JSON, and per-post banner images, from _baseUrl into a postdata_store
 * folder on external storage. Each start method sets the shared status and resets the byte
 * counters on the calling thread, then runs the download on a new thread. On that thread,
 * httpRequest's result is mapped to a final status. Callers poll getCurrentStatus for progress and
 * read the saved JSON with getJsonContents. All state is static, so only one download should run
 * at a time.
 */
package jp.co.calrotec.angeldrop;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.ClipboardManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PostDataDownloader {

    /**
     * Status codes reported through getCurrentStatus. In-progress values are 0 and 3, successes
     * are 1 and 4, 2 means the server sent an empty body, and 5 means an error.
     */
    static final int _noActive = -1;
    static final int _inDownload = 0;
    static final int _SuccessDownload = 1;
    static final int _noNeedDownload = 2;
    static final int _inDownloadImage = 3;
    static final int _SuccessDownloadImage = 4;
    static final int _Error = 5;

    /**
     * These are volatile because the download thread writes them while other threads poll them.
     */
    static volatile int _currentStatus = _noActive;
    static volatile int _totalBytes;
    static volatile int _currentBytes;
    
    static String _currentEtag;

    static Activity _activity;

    // The content server; a run or test points it at its own.
    public static String _baseUrl = "http://content.example";

    /**
     * Joins status, total and received bytes with dots. For example, a JSON download halfway
     * through 20480 bytes reads "0.20480.10240".
     */
    public static String getCurrentStatus(){
        return _currentStatus + "." + _totalBytes + "." + _currentBytes;
    }
    
    /**
     * Banners are saved under postdata_store/img. That folder is created only by prepareFolders,
     * which only startDownloadJson calls. Without it, the file write throws and the status ends as
     * _Error.
     */
    public static void startDownloadImage( final Activity activity, final String id ) {
        _currentStatus = _inDownloadImage;
        _totalBytes = 0;
        _currentBytes = 0;

        new Thread(new Runnable() {
            @Override
            public void run() {
                PostDataDownloader.doStartDownloadImage(activity,id);
            }
        }).start();
    }

    /**
     * For example, id "42" fetches _baseUrl + "/postdata_img/42_banner.png" into the img folder as
     * 42_banner.png.
     */
    public static void doStartDownloadImage(final Activity activity, String id){

        _activity = activity;

        String fileName = httpRequest(_baseUrl + "/postdata_img/"+id+"_banner.png",id,false);
        Log.e( "httpRequest","fileName.length() == :1111111:" + fileName);
        // The three outcomes of httpRequest map to status: null becomes _Error, an empty string
        // becomes _noNeedDownload, and a path becomes success.
        if(fileName==null){
            _currentStatus = _Error;
            Log.e( "httpRequest","fileName == null");
        }
        else if(fileName.length()==0)
        {
            _currentStatus = _noNeedDownload;
            Log.e( "httpRequest","fileName == empty");
        }
        else{
            Log.e( "httpRequest","fileName.length() == :" + fileName);

            _currentStatus = _SuccessDownloadImage;
        }


    }
    
    public static void startDownloadJson( final Activity activity, final String userId, final String id ) {
        // Runs on the calling thread before the worker starts, so the folders exist and the old
        // JSON is gone before any write. After a failed download, getJsonContents then returns ""
        // instead of stale posts.
        prepareFolders(activity);
        _currentStatus = _inDownload;
        _totalBytes = 0;
        _currentBytes = 0;

        new Thread(new Runnable() {
            @Override
            public void run() {
                PostDataDownloader.doStartDownloadJson(activity, userId, "" + id);
            }
        }).start();
    }

    public static String getJsonFilename(){
        return getFilename("");
    }


    public static void doStartDownloadJson(final Activity activity, String userId, String id){

        _activity = activity;

        String url;

        // An empty id leaves the id parameter off the request entirely.
        if(id.length()>0){
            url = _baseUrl + "/api/index.php?mode=GetPostScroung&user_id=" + userId +"&id=" + id;
        }
        else {
            url = _baseUrl + "/api/index.php?mode=GetPostScroung&user_id=" + userId;
        }
        // With isJson true, the id only affects the URL. The response always lands in
        // postData.json.
        String fileName = httpRequest(url,id,true);
        Log.e( "httpRequest","fileName.length() == :1111111:" + fileName);
        if(fileName==null){
            _currentStatus = _Error;
            Log.e( "httpRequest","fileName == null");
        }
        else if(fileName.length()==0)
        {
            _currentStatus = _noNeedDownload;
            Log.e( "httpRequest","fileName == empty");
        }
        else{
            Log.e( "httpRequest","fileName.length() == :" + fileName);

            _currentStatus = _SuccessDownload;
        }


    }


    /**
     * mkdir creates a single level, which is why the parent is made before img. Its result is
     * ignored, so an existing folder is fine.
     */
    private static void prepareFolders(Activity activity) {


        String directryPath = Environment.getExternalStorageDirectory().toString() + "/postdata_store";
        try {
            //アプリのフォルダがなければ作成
            Log.e("prepareFolders->", directryPath);
            File directryForder = new File(directryPath);
            directryForder.mkdir();
            //イメージ用フォルダ
            Log.e("prepareFolders->", directryPath + "/img");
            File imgForder = new File(directryPath + "/img");
            imgForder.mkdir();

            //jsonファイルがあれば消去
            String fileName = getFilename("");
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        }
        catch(Exception e) {
            Log.e("prepareFolders",e.toString());
        }
    }

    /**
     * Every line gets '\n' appended, so non-empty output always ends with a newline. A missing or
     * unreadable file yields "".
     */
    public static String getJsonContents(){

        String fileName = getFilename("");

        File file = new File(fileName);

        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (IOException e) {
        }

        return new String(text);
    }

    /**
     * An empty id selects the JSON path. Any other id selects that id's banner path in the img
     * folder.
     */
    public static String getFilename(String id){

        if(id.length()==0){
            return Environment.getExternalStorageDirectory() + "/postdata_store/postData.json";
        }
        else {

            return Environment.getExternalStorageDirectory() + "/postdata_store/img/" + id + "_banner.png";
        }
    }

    /**
     * Returns the saved file path on success. It returns "" when status is 200 but Content-Length
     * is 0, and null for any other status code or any exception. It resets and updates the shared
     * byte counters as it goes.
     */
    public static String httpRequest( String src, String id, boolean isJson )
    {
        Log.e("httpRequest:",src);

        DefaultHttpClient client=new DefaultHttpClient();

        _totalBytes = 0;
        _currentBytes = 0;

        HttpGet get=new HttpGet(src);

        HttpParams httpParamsObj = client.getParams();
        // Only the connection timeout is set, to 5000 ms. Once connected, a slow read is not cut
        // short here.
        HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);

        String name;

        if(isJson){
            name = getFilename("");
        }
        else {
            name = getFilename(id);
        }


        try
        {
            File file = null;

            try
            {

                HttpResponse response=client.execute(get);

                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == HttpStatus.SC_OK)
                {

                    // getContentLength is -1 when the server sends no length. That value is not 0,
                    // so the body is still streamed, and _totalBytes reports -1 while
                    // _currentBytes grows.
                    _totalBytes = (int)response.getEntity().getContentLength();
                    if (_totalBytes == 0)
                    {
                        // An empty name tells callers nothing was written. Any existing file at
                        // the target path is left as it was.
                        name = "";
                    }
                    else
                    {
                        InputStream input=response.getEntity().getContent();
                        BufferedInputStream bufInput=new BufferedInputStream(input,1024*10);
                        file = new File(name);
                        // Passing false to FileOutputStream truncates any earlier file at the same
                        // path.
                        BufferedOutputStream bufOutput = new BufferedOutputStream(new FileOutputStream(file,false),1024*10);
                        byte[] b=new byte[1024*10];
                        int total=0;

                        while(true)
                        {
                            int current = bufInput.read(b);
                            if(-1==current){
                                break;
                            }

                            bufOutput.write(b,0,current);

                            total += current;

                            // The download thread updates this after each 10 KB-or-smaller chunk,
                            // which gives pollers live progress.
                            _currentBytes += current;
                        }
                        bufOutput.flush();
                        bufOutput.close();
                        bufInput.close();
                    }
                }
                else
                {
                    name=null;
                }


            }
            catch(Exception e)
            {
                // エラー処理

                name=null;

                // A partly written file is removed so that a failed download leaves no truncated
                // JSON or image behind.
                if( file != null )
                {
                    file.delete();
                    file = null;
                }

                Log.e( "httpRequest", "Exception:" + e.toString() );
            }


        }
        finally
        {
            // シャットダウン

            client.getConnectionManager().shutdown();
        }

        return name;
    }

	/**
	 * Sets the clipboard inside runOnUiThread, so this can be called from any thread. The text is
	 * set later, not before this method returns.
	 */
	public static void copyText(final Activity activity,final String inputId ) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		final ClipboardManager clipboardManager = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboardManager.setText(inputId);
			}
		});
	}
}
