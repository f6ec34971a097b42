/*
 * Loads the subscribed timeline by submitting a task to TaskExecutor, then reports through the
 * FetchCallback. It calls unauthorized for the unauthorized status and onException for any thrown
 * error. Otherwise it calls onReceive with the parsed entries.
 */
package cyrimex.support.timeline.service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import cyrimex.core.constant.Constants;
import cyrimex.core.constant.ResponseCode;
import cyrimex.core.constant.Url;
import cyrimex.core.callback.FetchCallback;
import cyrimex.core.service.TaskExecutor;
import cyrimex.support.timeline.dto.TimelineInfo;
import cyrimex.util.ApiReq;
import cyrimex.util.ApiResponse;
import cyrimex.util.Logger;
import cyrimex.util.Status;

/**
 * 时间线服务
 */
public class TimelineService {
	/**
	 * 列出用户关注的时间线
	 */
	public static void listSubscribed(final int offset, final int size, final FetchCallback< Object, List<TimelineInfo> > listener){
		//用线程池开启任务
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				ApiReq reqData = new ApiReq();
				reqData.addData("offset", offset);
				reqData.addData("size", size);
				// Stays empty when the response is missing or not SUCCESS, so those cases reach
				// onReceive as an empty list instead of as an error.
				List<TimelineInfo> list = new ArrayList<TimelineInfo>();
				try{
					Status status = reqData.doGet(Url.API_TIMELINE_SUBSCRIBED);
					if(status.code() == Constants.HTTP_STATUS_UNAUTHORIZED){
						listener.unauthorized(null);
						return;
					}
					ApiResponse resp = ApiResponse.obtain(status);
					if(resp != null && resp.code() == ResponseCode.SUCCESS){
						//得到分页数组列表
						JSONArray result = resp.list();
						//遍历
						for(int i=0; i<result.length(); i++){
							TimelineInfo info = TimelineInfo.fromJSON(result.getJSONObject(i));
							// Entries that fail to parse are skipped, so the list can be shorter
							// than size.
							if(info != null) list.add(info);
						}
						
					}
				}catch(Exception e){
					Logger.error(e.getMessage(), e);
					// Each path calls exactly one callback method; the returns here and above stop
					// onReceive from also running.
					listener.onException(null, e);
					return;
				}
				
				listener.onReceive(null, list);
			}
		};
		
		TaskExecutor.submit(task);
	}
}
