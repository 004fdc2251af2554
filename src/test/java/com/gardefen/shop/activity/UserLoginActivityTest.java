package com.gardefen.shop.activity;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import com.gardefen.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {

	@Test
	public void emptyUserNameIsRefusedWithTheScreensMessage() {
		UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		((Button) activity.findViewById(R.id.button_login)).performClick();
		assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
	}
}
