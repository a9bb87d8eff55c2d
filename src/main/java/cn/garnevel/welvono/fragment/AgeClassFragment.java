/*
 * Fetches a list of age groups over HTTP and shows each one as a row of a ListView. Each row then
 * fetches up to six apps for its age group and lays them out as a single horizontal GridView row.
 * Control runs from onAttach, which stores the context, to onCreateView, which injects views,
 * creates the shared BitmapUtils and starts the request. Its onSuccess sets AgeAppListAdapter,
 * whose rows bind AgeAppListViewHolder, and each holder's init starts the per-age request that
 * fills AgeAppInnerListAdapter. Tapping "view more" or an app opens another activity with that age
 * or app as extras.
 */
package cn.garnevel.welvono.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.garnevel.welvono.AppAgeClassActivity;
import cn.garnevel.welvono.AppDetailActivity;
import cn.garnevel.welvono.R;
import cn.garnevel.welvono.core.Age;
import cn.garnevel.welvono.core.App;
import cn.garnevel.welvono.utils.JsonUtil;

import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class AgeClassFragment extends Fragment{
	private Context mContext;
	@ViewInject(R.id.age_list_view)
	ListView ageAppList;
	private List<Age> ages = new ArrayList<Age>();
	/**
	 * Static so that the static AgeAppInnerListViewHolder can reach it; a new instance is assigned
	 * on every onCreateView, before any inner holder's init can run.
	 */
	static BitmapUtils bitmapUtils;
	
	/**
	 * Bundle key under which a tapped App is passed to AppDetailActivity.
	 */
	public static final String SER_KEY = "cn.garnevel.ser";
	
	public AgeClassFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for onCreateView, which builds BitmapUtils and the row inflaters from this context.
		mContext = activity;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main_age_class, container, false);
		// Fills ageAppList from rootView; this must come before init, because its onSuccess sets
		// the adapter on ageAppList.
		ViewUtils.inject(this, rootView);
		
		bitmapUtils = new BitmapUtils(mContext);
		init();
		return rootView;
	}
	
	/**
	 * 初始化数据
	 */
	private void init(){
		HttpUtils http = new HttpUtils();
		http.configRequestRetryCount(10);
		http.send(HttpRequest.HttpMethod.GET,
		    "https://store.example/index.php/api/ages/",
		    new RequestCallBack<String>() {
		        @Override
		        public void onLoading(long total, long current, boolean isUploading) {
		        }
	
		        @Override
		        public void onSuccess(ResponseInfo<String> responseInfo) {
		        	String jsonString = responseInfo.result;
		        	// A null parse result is sent to onFailure with the raw body as the message,
		        	// so ages and the list stay as they were.
		        	List<Age> answer = JsonUtil.fromJson(jsonString, new TypeToken<List<Age>>(){}.getType());
		        	if (answer == null) {
		        		onFailure(null, jsonString);
		        		return;
		        	}
		        	// The whole list is replaced and a fresh adapter is set, rather than notifying
		        	// an existing one.
		        	ages = answer;
		        	AgeAppListAdapter adapter = new AgeAppListAdapter();
		        	ageAppList.setAdapter(adapter);
		        }
	
		        @Override
		        public void onStart() {
		        }
	
				@Override
				public void onFailure(HttpException error, String msg) {
					Log.i("年龄数据", "读取失败: "+msg);
				}
		});
	}

	
	/**
	 * Reads the ages field on every call, so it reflects whichever list onSuccess last assigned.
	 */
	private class AgeAppListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return ages.size();
		}

		@Override
		public Age getItem(int position) {
			return ages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated, injected, tagged and bound; a recycled row reuses its tagged
			// holder. Both paths call init, so each getView starts another HTTP request for that
			// row's apps.
			if(convertView == null)
			{
				convertView = LayoutInflater.from(mContext).inflate(R.layout.age_list_item, null);
				AgeAppListViewHolder viewHolder = new AgeAppListViewHolder(getItem(position));
				ViewUtils.inject(viewHolder, convertView);
				convertView.setTag(viewHolder);
				viewHolder.init();
			}else{
				AgeAppListViewHolder viewHolder = (AgeAppListViewHolder)convertView.getTag();
				// rebind the recycled row to the current item
				viewHolder.age = getItem(position);
				viewHolder.init();
			}
			return convertView;
		}
		
	}
	
	/**
	 * Non-static so it can use mContext, startActivity and getActivity of the enclosing fragment.
	 */
	public class AgeAppListViewHolder{
		Age age;
		
		public AgeAppListViewHolder(Age age) {
			this.age = age;
		}

		@ViewInject(R.id.age_range_text)
		TextView ageRangeText;
		@ViewInject(R.id.view_more)
		TextView viewMore;
		@ViewInject(R.id.apps_list)
		GridView appsList;
		
		/**
		 * Runs on every bind: sets the label, replaces the click listener, which reads age when
		 * clicked, and fetches at most six apps for this age.
		 */
		private void init(){
			ageRangeText.setText(age.getName()+"岁");
			
			viewMore.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(mContext,AppAgeClassActivity.class);
					intent.putExtra("ageid", age.getId());
					intent.putExtra("agetext", age.getName());
					startActivity(intent);
				}
				
			});
			
			// Captures the age this request is for, so a late response can be matched against the
			// holder's current age.
			final Age requested = age;
			HttpUtils http = new HttpUtils();
			http.configRequestRetryCount(10);
			http.send(HttpRequest.HttpMethod.GET,
			    "https://store.example/index.php/api/apps/ageid/"+age.getId()+"/limit/6",
			    new RequestCallBack<String>() {
			        @Override
			        public void onLoading(long total, long current, boolean isUploading) {
			        }
			        @Override
			        public void onSuccess(ResponseInfo<String> responseInfo) {
			        	// getActivity is null once the fragment is detached; a differing age means
			        	// the row was recycled for another group, and its newer request will fill
			        	// it instead.
			        	if (getActivity() == null || age != requested) {
			        		return; // the tab was left, or the row now shows another age
			        	}
			        	String jsonString = responseInfo.result;
			        	List<App> apps = JsonUtil.fromJson(jsonString, new TypeToken<List<App>>(){}.getType());
			        	if (apps == null) {
			        		onFailure(null, jsonString);
			        		return;
			        	}
			        	
			        	final AgeAppInnerListAdapter ageAppInnerListAdapter = new AgeAppInnerListAdapter(apps);
			        	appsList.setAdapter(ageAppInnerListAdapter);
			        	
			        	DisplayMetrics dm = new DisplayMetrics();
			        	getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			        	float density = dm.density;
			        	
			        	Log.e("cc",density+"");
			        	
			        	// Density above 2 picks wider columns. With 6 apps at density 3 the grid
			        	// is 6 × (300 + 25) = 1950 px wide with 300 px columns; at density 2 it is
			        	// 6 × (220 + 25) = 1470 px with 220 px columns.
			        	if(density > 2)
			        	{
			        		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							apps.size() * (300 + 25), LinearLayout.LayoutParams.MATCH_PARENT);// 计算GridView的宽度
			        		appsList.setLayoutParams(params);
			        		appsList.setColumnWidth(300);// 设置列表项宽
			        		appsList.setHorizontalSpacing(35); // 设置列表项水平间距
			        		appsList.setStretchMode(GridView.NO_STRETCH);
			        		// One column per app keeps every item on a single row, which the
			        		// computed width lets scroll sideways.
			        		appsList.setNumColumns(apps.size()); // 设置列数量=列表集合数
			        	}else{
			        		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					        apps.size() * (220 + 25), LinearLayout.LayoutParams.MATCH_PARENT);// 计算GridView的宽度
					        appsList.setLayoutParams(params);
					        appsList.setColumnWidth(220);// 设置列表项宽
					        appsList.setHorizontalSpacing(35); // 设置列表项水平间距
					        appsList.setStretchMode(GridView.NO_STRETCH);
					        appsList.setNumColumns(apps.size()); // 设置列数量=列表集合数
			        	}
			        	
			        	// The listener takes the item from this response's adapter, so the
			        	// position maps to the apps shown.
			        	appsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int position,
									long arg3) {
								App app = ageAppInnerListAdapter.getItem(position);
								
								Intent mIntent = new Intent(mContext,AppDetailActivity.class);
								Bundle mBundle = new Bundle();
								// putSerializable requires App to be Serializable; the receiver
								// reads it back with the same SER_KEY.
								mBundle.putSerializable(SER_KEY, app);
								mIntent.putExtras(mBundle);
								mContext.startActivity(mIntent);
							}
						});
			        	
			        }
			        @Override
			        public void onStart() {
			        }
					@Override
					public void onFailure(HttpException error, String msg) {
						Log.i("年龄内App数据", "读取失败: "+msg);
					}
			 });
		}

	}
	
	/**
	 * Static, so it reaches the fragment only through the static bitmapUtils.
	 */
	public static class AgeAppInnerListViewHolder{
		private App app;
		@ViewInject(R.id.app_icon)
		ImageView appIcon;
		@ViewInject(R.id.app_name)
		TextView appName;
		@ViewInject(R.id.class_name)
		TextView className;
		
		public AgeAppInnerListViewHolder(App app) {
			this.app = app;
		}
		
		private void init(){
			appName.setText(app.getName());
			className.setText(app.getClass_Name());
			// Loads the icon from its path into appIcon through the shared bitmapUtils.
			bitmapUtils.display(appIcon, app.getIcon_Path());
		}
		
	}
	
	/**
	 * Holds the list from one response, so it does not change when other rows load.
	 */
	private class AgeAppInnerListAdapter extends BaseAdapter{
		private List<App> apps;
		
		public AgeAppInnerListAdapter(List<App> apps) {
			this.apps = apps;
		}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public App getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Same pattern as the outer adapter: inflate, inject and tag a new view, or rebind the
			// tagged holder of a recycled view.
			if(convertView == null)
			{
				convertView = LayoutInflater.from(mContext).inflate(R.layout.age_apps_list_item, null);
				AgeAppInnerListViewHolder viewHolder = new AgeAppInnerListViewHolder(getItem(position));
				ViewUtils.inject(viewHolder, convertView);
				convertView.setTag(viewHolder);
				viewHolder.init();
			}else{
				AgeAppInnerListViewHolder viewHolder = (AgeAppInnerListViewHolder)convertView.getTag();
				// rebind the recycled item to the current app
				viewHolder.app = getItem(position);
				viewHolder.init();
			}
			return convertView;
		}
		
	}
}
