/*
 * Static helpers for screen units, ids, a play-count request, time labels, text spans and text
 * truncation. measureTextViewHeight and getLastCharIndexForLimitTextView lay text out with
 * StaticLayout at a 1.5 line-spacing multiplier to find where a given line count ends.
 * limitStringTo140 builds on that cut point to shorten long text and append a clickable "...show
 * more" link that restores the full text.
 */
package com.gardefen.shop.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.reader.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ToolUtil {

	// 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	public static int dip2px(Context context, float dpValue) {
		float scale;
		try {
			scale = context.getResources().getDisplayMetrics().density;
		} catch (Throwable e) {
			return 0;
		}
		// Adding 0.5 rounds to the nearest pixel: 15 dp at density 1.5 gives 22.5 + 0.5, which
		// becomes 23; if the resources cannot be read, the result is 0.
		return (int) (dpValue * scale + 0.5f);
	}

	public static String makeUUID() {
		String uuid = UUID.randomUUID().toString();
		return uuid;
	}

	public static void updatePlayNum(final String videoId) {
		// The id is appended to the query unencoded, and every callback only calls super, so the
		// response is ignored.
		HttpUtil.get("http://www.appserver.example/app/jvideo_updatePlayNum.action?videoId=" + videoId, null, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				// called before request is started
				super.onStart();
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable e, String response) {
				super.onFailure(e, response);
			}
		});
	}

	public static String getStrFromTime(Date date){
	      Date nowTime = new Date();
	      // Elapsed whole minutes; integer division truncates, and a future date gives a negative
	      // value, which falls into the first label.
	      long i=(nowTime.getTime()-date.getTime())/1000/60;
	      if(i<=15)
	              return "刚刚";
	      else if(i<=60)
	              return "一小时内";
	      else if(i<=24*60)
	              return "一天内";
	      else if(i<=7*24*60)
	              return "一星期内";
	      else if(i<=30*24*60)
	              return "一月内";
	              // Anything older than 30 days (43200 minutes) is shown as a yyyy-MM-dd date.
	              return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public static String transTimeToMD(String time) {
		if(time == null || "".equals(time)) {
			return "";
		}
		try {
			// Expects yyyy-MM-dd-shaped text and takes characters 5–6 as month and 8–9 as day;
			// shorter text throws and ends up as "".
			return time.substring(5, 7) + "月" + time.substring(8, 10) + "日";
		}catch (Exception e) {

		}
		return "";
	}

	/**
	 * 获取通知栏高度
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		Resources resources = context.getResources();
		// Looks up the platform's own dimen; 0 is returned when it is not found.
		int resourceId = resources.getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = resources.getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * 在同一个TextView左右文字不同颜色
	 */
	public static void setSeprateColor(String wholestr, char start, char end, int color, TextView tv) {
		int beginno = wholestr.indexOf(start);
		// The span runs from the first start char through the first end char inclusive: for
		// "a(bc)d" with '(' and ')' it colors "(bc)".
		int endno = wholestr.indexOf(end) + 1;
		SpannableStringBuilder style = new SpannableStringBuilder(wholestr);
		style.setSpan(new ForegroundColorSpan(color), beginno, endno, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(style);
	}

	/**
	 * 在同一个TextView左右文字不同字体大小
	 */
	public static void setSeprateFontSize(String wholestr, String start, String end, int fontSize, TextView tv) {
		// Both delimiters are left out; for "a[bc]d" with "[" and "]" only "bc" is sized, and the
		// size is in pixels.
		int beginno = wholestr.indexOf(start) + 1;
		int endno = wholestr.indexOf(end);
		SpannableStringBuilder style = new SpannableStringBuilder(wholestr);
		style.setSpan(new AbsoluteSizeSpan(fontSize), beginno, endno, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(style);
	}

	public static int[] measureTextViewHeight(TextView textView, String text, int width, int maxLine) {
		TextPaint textPaint = textView.getPaint();
		StaticLayout staticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.5f, 0, false);
		int[] result = new int[2];
		// result[0] is -1 when the text fits; otherwise it is the index just before line maxLine+1
		// starts, and result[1] is the height of the text cut there.
		if(staticLayout.getLineCount() <= maxLine) {
			result[0] = -1;
			result[1] = staticLayout.getHeight();
			return  result;
		} else {
			result[0] = staticLayout.getLineStart(maxLine) - 1;
			text = text.substring(0, result[0]);
			staticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.5f, 0, false);
			result[1] = staticLayout.getHeight();
			return result;
		}
	}

	public static int getLastCharIndexForLimitTextView(TextView textView, String text, int width, int maxLine) {
		TextPaint textPaint = textView.getPaint();
		StaticLayout staticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.5f, 0, false);
		if(staticLayout.getLineCount() > maxLine) {
			// The same cut index as measureTextViewHeight, without the height.
			return staticLayout.getLineStart(maxLine) - 1;
		} else {
			return -1;
		}
	}

	/**
	 * 超过五行或300字时截断，并在末尾加上可点击展开的 "...show more"
	 */
	public static void limitStringTo140(final String originSummerize, final TextView textView, final View.OnClickListener clickListener) {
		System.currentTimeMillis();
		if(textView == null) {
			return;
		}
		int width = textView.getWidth();
		if(width == 0) {
			// A view that has not been laid out yet reports width 0, so 1000 px is used instead.
			width = 1000;
		}
		int[] result = measureTextViewHeight(textView, originSummerize, width, 5);
		int removedCharIndex = result[0];
		//如果没有超过五行
		if(removedCharIndex < 0 && originSummerize.length() <= 300) {
			textView.setText(originSummerize);
			return;
		}
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		// The cut is capped at 300 chars, which also covers text within five lines but over 300
		// chars.
		if(removedCharIndex > 300 || removedCharIndex < 0) {
			removedCharIndex = 300;
		}

		String finalSummerize = "";

		if(originSummerize.charAt(removedCharIndex) == '\n') {
			finalSummerize = originSummerize.substring(0, removedCharIndex);
		}else if(removedCharIndex > 12) {
			finalSummerize = originSummerize.substring(0, removedCharIndex - 12);
		}

		int reservedLength = finalSummerize.length();
		String linkAdd = finalSummerize + "...show more";
		SpannableString spanableInfo = new SpannableString(linkAdd);
		// Only the "...show more" suffix is clickable.
		spanableInfo.setSpan(new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(textView.getResources().getColor(R.color.blue));
				ds.setAntiAlias(true);
				ds.setUnderlineText(false);
			}

			@Override
			public void onClick(View widget) {
				textView.setText(originSummerize);
				textView.setOnClickListener(null);
				// The listener is reattached 20 ms later, so the same tap that expands the text
				// does not also fire it.
				Handler delayHandler = new Handler();
				delayHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (clickListener != null) {
							textView.setOnClickListener(clickListener);
						}
					}
				}, 20);
			}
		}, reservedLength, linkAdd.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(spanableInfo);
	}

    public static boolean isEmail(String email) {
        if (email == null) {
            return false;
        }
        String str="^[a-z0-9A-Z]([-_.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(email);
        return m.matches();
    }

	public static String getCurrentDate() {
		// Formats in the device's default time zone.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		Date date= new Date();
		String str = sdf.format(date);
		return str;
	}

	public static long getCurrentTime() {
		Date nowTime = new Date();
		// Milliseconds since the epoch.
		return nowTime.getTime();
	}
}
