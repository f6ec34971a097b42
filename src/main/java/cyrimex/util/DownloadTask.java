/*
 * Downloads a URL into tmp on a background thread and copies tmp to saveAs when done. If tmp
 * already holds bytes, a Range request resumes from its end and a 206 reply appends. Progress goes
 * to the listener on the UI thread. pause sets a flag checked on each buffer read, and tmp is kept
 * for a later task. Any exception deletes tmp.
 */
package cyrimex.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import cyrimex.core.listener.PauseableProgressListener;

public class DownloadTask extends AsyncTask<String,Integer,Boolean>{
	private Context ctx = null;
	private File tmp = null;
	private File saveAs = null;
	private PauseableProgressListener progressListener;
	
	public DownloadTask(Context ctx,File tmp,File saveAs,PauseableProgressListener progressListener){
		this.ctx = ctx;
		this.tmp = tmp;
		this.saveAs = saveAs;
		this.progressListener = progressListener;
	}
	private int lastProgress = 0;
	/**
	 * Volatile because pause runs on the caller's thread while doInBackground reads the flag on
	 * the worker thread.
	 */
	private volatile boolean cancel = false;
	public void pause(){
		cancel = true;
		progressListener.pause();
		Logger.info("pause download.");
	}
	@Override
	protected Boolean doInBackground(String... params) {
		// Only params[0], the URL, is used.
		Logger.info("download from :"+params[0]);
		HttpClient client = new DefaultHttpClient();
		URI uri = URI.create(params[0]);
		HttpGet get = new HttpGet(uri);
		get.addHeader("User-Agent",
		"Mozilla/5.0 (Linux; U; Android 5.3.1.0; zh-cn; Unknown Build/Unknown) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
		BufferedInputStream bis = null;
		RandomAccessFile out = null;
		boolean isContiuteDownload = false;
		try {
			// 如果缓存文件存在,则取得文件的大小，进行断点续传.
			if (tmp.exists() && tmp.length() > 0) {
				// Example: a 1000-byte tmp requests "bytes=1000-".
				get.addHeader("RANGE", "bytes=" + tmp.length() + "-");
				isContiuteDownload = true;
			}
			HttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			long fileLength = entity.getContentLength();// 本次响应内容大小.
			Logger.info("ContentLength:" + fileLength + ", isContiuteDownload:"
					+ isContiuteDownload+", status code: "+response.getStatusLine().getStatusCode());
			// An error status carries an error page, not the file: it fails like any other error.
			if (response.getStatusLine().getStatusCode() >= 300) {
				throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
			}
			if (fileLength > 0) {
				if (isContiuteDownload && response.getStatusLine().getStatusCode() == 206) {
					// For a 206 reply, Content-Length covers only the remaining bytes, so the
					// bytes already cached are added to get the total.
					fileLength += tmp.length();// 加上已缓存部分得到文件总大小
				    // Example: 300 bytes cached and a Content-Length of 700 give a total of 1000,
				    // so the first progress shown is 30.
				    lastProgress = Math.round((tmp.length() * 1.0f / fileLength) * 100);//缓存文件已存在情况下，根据原有进度显示
				    publishProgress(lastProgress);
				}
				bis = new BufferedInputStream(entity.getContent());
				byte[] buffer = new byte[8192];
				tmp.setReadable(true);
				tmp.setExecutable(true);
				out = new RandomAccessFile(tmp, "rw");
				long downloadBytes = 0l;
				int len = -1, progress = 0,step = 2;
				// Only a 206 reply appends. A 200 reply carries the whole file, so tmp is emptied first.
				if (response.getStatusLine().getStatusCode() == 206) {// 服务端返回部分内容(206)时，从缓存文件末尾续写。
					downloadBytes = tmp.length();
					out.seek(downloadBytes);
					Logger.info("download cache file exists,seek to "
							+ downloadBytes);
				}else{
					// Truncating also keeps the tail of an older, longer cache from following the
					// new body.
					out.setLength(0);
				}
				while ((len = bis.read(buffer)) != -1) {
					if(cancel){
						return false;
					}
					out.write(buffer, 0, len);
					downloadBytes += len;
					progress = Math.round((downloadBytes * 1.0f / fileLength) * 100);
					// Publishes only even, changed percentages. Because of rounding, a jump from
					// 29 to 31 publishes nothing.
					if(progress % step == 0 && lastProgress != progress){
						lastProgress = progress;
						publishProgress(lastProgress);
					}
				}
				return true;
			}else{
				// A missing or zero Content-Length reads nothing but still reports success.
				// onPostExecute then copies whatever tmp holds, or reports failure if tmp does not
				// exist.
				return true;
			}
		} catch (Exception e) {
			// Deleting tmp means the next attempt starts again from byte zero.
			tmp.delete();
			Logger.error(e.getMessage(),e);
			return false;
		}finally{
			try {
				if(out != null){
					out.close();
				}
				if(bis != null){
					bis.close();
				}
			} catch (IOException e) {
			}
			// Each task creates its own DefaultHttpClient, so its connections are shut down here.
			client.getConnectionManager().shutdown();
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		progressListener.progress(values[0]);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// A pause returns false without calling done; any other false result is a failed download.
		if(result){
			// Checked because success can be returned without tmp ever being written.
			if(tmp != null && tmp.exists()){
				saveAs.setExecutable(true);
				saveAs.setReadable(true);
				Helper.copyFile(tmp, saveAs);
				Logger.info("download finish.saved at:"+saveAs.getAbsolutePath());
				tmp.delete();
				progressListener.done(result);
			}else{
				progressListener.done(false);
				Logger.error("download done,but an exception occurred during download.");
			}
		}else if(!cancel){
			progressListener.done(false);
		}
	}
}
