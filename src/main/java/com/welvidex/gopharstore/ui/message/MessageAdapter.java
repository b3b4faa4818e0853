package com.welvidex.gopharstore.ui.message;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.welvidex.appclient.StoreAppClient;
import com.welvidex.appclient.message.GroupStatus;
import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.ui.message.MessageListAdapter.BitmapCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 显示消息适配器
 */
public class MessageAdapter extends BaseAdapter {

    private Context context;

    private StoreAppClient appClient;

    private LayoutInflater inflater;

    private List<GroupStatus> list;

    private ImageLoader imageLoader;

    /**
     * Group icons load through the shared Volley request queue and are cached by each adapter's
     * BitmapCache.
     */
    public MessageAdapter(Context context, StoreAppClient appClient) {
        this.context = context;
        this.appClient = appClient;
        inflater = LayoutInflater.from(context);
        list = new ArrayList<GroupStatus>();

        imageLoader = new ImageLoader(MessageListAdapter.getRequestQueue(context), new BitmapCache());
    }

    /**
     * Entries are copied into the adapter's own list, so later changes to the caller's list only
     * appear after the next call. A null argument makes addAll throw NullPointerException.
     */
    public void replaceData(List<GroupStatus> list) {
        this.list.clear();
        this.list.addAll(list);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * The row id is the group id, which MessageFragment reads back to open that group's message
     * list.
     */
    @Override
    public long getItemId(int position) {
        return list.get(position).getGroupId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // View holder: the findViewById lookups run only when a row is first inflated. Recycled
        // rows get their holder back from the tag.
        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.view_message_fragment_item,
                    null);
            holder.imgType = (NetworkImageView) convertView
                    .findViewById(R.id.img_type);
            holder.txtCount = (TextView) convertView
                    .findViewById(R.id.txt_msgCount);
            holder.txtTitle = (TextView) convertView
                    .findViewById(R.id.txt_title);
            holder.txtDescrib = (TextView) convertView
                    .findViewById(R.id.txt_des);
            holder.txtTime = (TextView) convertView.findViewById(R.id.txt_time);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        setTxtValue(holder, list.get(position));
        setImgTypeValue(holder.imgType, list.get(position).getGroupIcon());
        setUnreadMsgCount(holder.txtCount, list.get(position).getUnreadCount());
        setTimeOfGroup(holder.txtTime, list.get(position).getLastDate());

        return convertView;
    }

    /**
     * The default image is set on every bind, so a recycled row shows the placeholder until this
     * group's icon has loaded.
     */
    private void setImgTypeValue(NetworkImageView img, String url) {
        img.setDefaultImageResId(R.drawable.ic_default_msg_group);
        img.setImageUrl(appClient.getHttpAbsoluteUrl(url), imageLoader);

    }

    /**
     * A count from 1 to 99 is shown as is, and 100 or more shows "99+". Zero or negative uses
     * INVISIBLE rather than GONE, so the badge keeps its space in the row.
     */
    private void setUnreadMsgCount(TextView txt, long count) {
        if (count > 0 && count < 100) {
            txt.setText(count + "");
            txt.setVisibility(View.VISIBLE);
        } else if (count >= 100) {
            txt.setText("99+");
            txt.setVisibility(View.VISIBLE);
        } else if (count <= 0) {
            txt.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Truncates a millisecond timestamp to local midnight of the same day, e.g. 15:40 on a date
     * becomes 00:00 of that date. clear() must run first so hour, minute, second and millisecond
     * do not carry over.
     */
    public long getNoTimeDate(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTimeInMillis();
    }

    /**
     * Labels by the number of calendar days between today and the message day, not by elapsed
     * hours. A message at 23:50 read at 00:10 the next day counts as 1 day and shows "昨天". A
     * future timestamp gives a negative count and falls into the same-day branch.
     */
    public String getMsgTime(long timeMillis) {
        String time = null;
        Calendar now = Calendar.getInstance();
        Calendar msgCalendar = Calendar.getInstance();
        msgCalendar.setTimeInMillis(timeMillis);

        long nowDay = getNoTimeDate(now.getTimeInMillis());
        long hisDay = getNoTimeDate(timeMillis);
        long days = Math.round((nowDay - hisDay) / (1000 * 3600 * 24.0));// 2天前，1天前，今天
        if (days < 3) {
            if (days < 1) {// 今天
                // Only the minute is zero-padded: 9:05, not 09:05.
                time = msgCalendar.get(Calendar.HOUR_OF_DAY)
                        + ":"
                        + (msgCalendar.get(Calendar.MINUTE) < 10 ? ("0" + msgCalendar
                        .get(Calendar.MINUTE)) : msgCalendar.get(Calendar.MINUTE));
            } else if (days < 2) {// 1天前
                time = "昨天";
            } else {// 2天前
                time = "前天";
            }
        } else {
            // Calendar.MONTH is zero-based, hence the +1.
            time = (msgCalendar.get(Calendar.YEAR)) + "年"
                    + (msgCalendar.get(Calendar.MONTH) + 1) + "月"
                    + msgCalendar.get(Calendar.DAY_OF_MONTH) + "日";
        }

        return time;
    }

    /**
     * The time field is a millisecond string. A null or unparseable value is swallowed and shows
     * empty text.
     */
    private void setTimeOfGroup(TextView txt, String time) {

        String msgTime = "";
        try {
            long timeStamp = Long.parseLong(time);
            msgTime = getMsgTime(timeStamp);
        } catch (Exception e) {

        }

        txt.setText(msgTime);

    }

    private void setTxtValue(Holder holder, GroupStatus groupStatus) {
        holder.txtTitle.setText(groupStatus.getGroupTitle());

        // Null or empty last content shows the "暂无消息" placeholder.
        if (TextUtils.isEmpty(groupStatus.getLastContent())) {
            holder.txtDescrib.setText("暂无消息");
        } else {
            holder.txtDescrib.setText(groupStatus.getLastContent());
        }

    }

    private class Holder {
        public NetworkImageView imgType;
        public TextView txtCount;
        public TextView txtTitle;
        public TextView txtDescrib;
        public TextView txtTime;
    }
}
