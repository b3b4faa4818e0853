/*
 * Backs a list of push messages: it keeps its own in-memory list, which replaceData swaps out
 * wholesale and removeDataById trims, and getView binds each row's title, content, formatted time
 * and optional picture. Row views are reused through a Holder stored in each view's tag. Pictures
 * are fetched by a Volley ImageLoader that uses one static RequestQueue and a 10 MB LRU bitmap
 * cache per adapter, then scaled to the screen width minus 60dp. Each ImageView is tagged with its
 * URL, so a late response for a row that has since been recycled is dropped.
 */
package com.welvidex.gopharstore.ui.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.welvidex.appclient.StoreAppClient;
import com.welvidex.appclient.message.AppMessege;
import com.welvidex.gopharstore.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {
	/**
	 * Caches a row's child views so findViewById runs only once per inflated row.
	 */
	class Holder {
		public TextView txtTitle;
		public TextView txtContent;
		public TextView txtTime;
		public ImageView img;
	}

	private StoreAppClient appClient;
	private ImageLoader imageLoader;
	private MessageListActivity context;
	private LayoutInflater inflater;
	private List<AppMessege> list;
	/** One queue for every message screen: its worker threads run for the whole process. */
	private static RequestQueue requestQueue;

	public MessageListAdapter(MessageListActivity context, StoreAppClient client) {
		this.context = context;
		this.appClient = client;
		this.inflater = LayoutInflater.from(context);

		imageLoader = new ImageLoader(getRequestQueue(context), new BitmapCache());

		list = new ArrayList<AppMessege>();
	}

	/**
	 * Copies the entries into the adapter's own list, so later changes to the caller's list do not
	 * reach the adapter.
	 */
	public void replaceData(List<AppMessege> messeges) {
		list.clear();
		list.addAll(messeges);
		notifyDataSetChanged();
	}

	/**
	 * Removes only the first entry whose id matches and notifies the view only when something was
	 * removed; any later entries with the same id stay.
	 */
	public void removeDataById(long msgId) {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				long id = list.get(i).getMsgId();
				if (id == msgId) {
					list.remove(i);
					notifyDataSetChanged();
					break;
				}
			}
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The message id doubles as the row id, so an id handed back by the list can be passed
		// straight to removeDataById.
		return list.get(position).getMsgId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final AppMessege appMessege = list.get(position);

		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.view_message_list_item,
					null);
			holder.txtTitle = (TextView) convertView
					.findViewById(R.id.txt_title);
			holder.txtContent = (TextView) convertView
					.findViewById(R.id.txt_content);
			holder.txtTime = (TextView) convertView.findViewById(R.id.txt_time);
			holder.img = (ImageView) convertView.findViewById(R.id.img_type);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		setImgTypeValue(holder.img, appMessege.getPic());
		setTimeOfMessage(holder.txtTime, appMessege.getTime());
		setTxtValue(holder, appMessege);
		return convertView;
	}

	private void setImgTypeValue(final ImageView img, final String url) {
		// The tag is set before the empty check, so a recycled row that now has no picture still
		// drops its old URL, and a pending load for that URL then fails the tag check in
		// reSizeBitmapAndShow.
		img.setTag(url);
		if (TextUtils.isEmpty(url)) {
			img.setVisibility(View.GONE);

		} else {
			ViewGroup.LayoutParams params = img.getLayoutParams();
			// Height is half of the screen width minus 60dp; for example, 1080px at density 3
			// gives (1080 - 180) / 2 = 450px.
			params.height = getViewHeight(img);
			img.setLayoutParams(params);
			img.setVisibility(View.VISIBLE);
			// The placeholder replaces whatever the recycled row last showed until the real bitmap
			// arrives.
			img.setImageDrawable(context.getResources().getDrawable(
					R.drawable.ic_default_message));
			imageLoader.get(url, new ImageLoader.ImageListener() {

				@Override
				public void onResponse(ImageLoader.ImageContainer response,
						boolean isImmediate) {
					// ImageLoader can answer at once with a null bitmap when the image is not
					// cached yet, so only a real bitmap is drawn.
					if (response.getBitmap() != null) {
						reSizeBitmapAndShow(url, response.getBitmap(), img);
					}
				}

				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	private int getViewHeight(View v) {
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels - dip2px(context, 60f);
		return width / 2;
	}

	@SuppressWarnings("deprecation")
	private void reSizeBitmapAndShow(String url, Bitmap bitmap,
			ImageView imageView) {
		if (bitmap != null) {
			DisplayMetrics dm = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels - dip2px(context, 60f);
			int t_width, t_height;
			// The test is true whenever the widths differ, so the bitmap is always scaled to the
			// target width with its aspect ratio kept; for example, 600x400 with a target of 900
			// gives scale 1.5 and 900x600.
			if (bitmap.getWidth() > width || bitmap.getWidth() < width) {

				t_width = width;
				double scale = (double) t_width / bitmap.getWidth();
				t_height = (int) (bitmap.getHeight() * scale);
			} else {
				t_width = bitmap.getWidth();
				t_height = bitmap.getHeight();
			}
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, t_width,
					t_height, true);
			// Shows the result only if this ImageView still carries the URL that was requested.
			if (imageView.getTag() != null && imageView.getTag().equals(url)) {
				imageView.setImageBitmap(scaledBitmap);
			}
		}
	}

	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel; for example, 15dp at density
		// 1.5 gives 22.5 + 0.5, which becomes 23.
		return (int) (dpValue * scale + 0.5f);
	}

	/** 获取当日时间in Long */
	public long getNoTimeDate(long timeInMillis) {
		Calendar inc = Calendar.getInstance();
		inc.setTimeInMillis(timeInMillis);
		int y = inc.get(Calendar.YEAR);
		int m = inc.get(Calendar.MONTH);
		int d = inc.get(Calendar.DATE);
		// clear() zeroes the time fields, so setting only year, month and day yields local
		// midnight of that date.
		inc.clear();
		inc.set(y, m, d);
		return inc.getTimeInMillis();
	}

	/** 消息列表 时间 */
	public String getMsgTime(long timeMillis) {
		Calendar currentDate = Calendar.getInstance();
		// 转换成当日时间（00点00分）
		Calendar targetCalendar = Calendar.getInstance();
		targetCalendar.setTimeInMillis(timeMillis);

		long today = getNoTimeDate(currentDate.getTimeInMillis());
		long targetDay = getNoTimeDate(timeMillis);
		// Whole days between the two midnights; for example, 23:50 yesterday against 00:10 today
		// gives 1, which is shown as yesterday. A future timestamp gives a value below 1 and is
		// shown as a clock time.
		long days = (today - targetDay) / 1000 / 3600 / 24;

		if (days < 3) {
			if (days < 1) {
				// Minutes are padded to two digits but hours are not, for example 9:05.
				return targetCalendar.get(Calendar.HOUR_OF_DAY)
						+ ":"
						+ (targetCalendar.get(Calendar.MINUTE) < 10 ? "0"
								+ targetCalendar.get(Calendar.MINUTE)
								: targetCalendar.get(Calendar.MINUTE));
			} else if (days < 2) {
				// The label for one day back, meaning yesterday; two days back is labelled as the
				// day before yesterday.
				return "昨天";
			} else {
				return "前天";
			}
		} else {
			// Older messages show year, month and day with their Chinese unit characters; one is
			// added to the month because Calendar.MONTH counts from zero.
			return targetCalendar.get(Calendar.YEAR)
					+ "年"
					+ (targetCalendar.get(Calendar.MONTH) + 1)
					+ "月"
					+ targetCalendar.get(Calendar.DAY_OF_MONTH)
					+ "日";
		}
	}

	private void setTimeOfMessage(TextView txt, String time) {
		String msgTime = "";
		try {
			// The time field holds epoch milliseconds as text; anything that fails to parse, null
			// included, leaves the label empty.
			msgTime = getMsgTime(Long.parseLong(time));
		} catch (Exception e) {
		}
		txt.setText(msgTime);
	}


	private void setTxtValue(Holder holder, AppMessege appMessege) {
		holder.txtTitle.setText(appMessege.getTitle());
		holder.txtContent.setText(appMessege.getContent());
	}

	/**
	 * The queue is created lazily on first use with the application context, so the shared static
	 * queue holds no reference to an activity.
	 */
	static RequestQueue getRequestQueue(Context context) {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		return requestQueue;
	}

	public static class BitmapCache implements ImageLoader.ImageCache {
		private LruCache<String, Bitmap> mCache;

		public BitmapCache() {
			// The limit is in bytes, because sizeOf below returns each bitmap's byte size.
			int maxSize = 10 * 1024 * 1024;
			mCache = new LruCache<String, Bitmap>(maxSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Row bytes times height is the bitmap's pixel memory, so eviction follows
					// memory use rather than the number of entries.
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
		}

		@Override
		public Bitmap getBitmap(String url) {
			return mCache.get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			mCache.put(url, bitmap);
		}
	}
}
