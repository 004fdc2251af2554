package com.gardefen.shop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.gardefen.reader.R;
import com.gardefen.shop.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a user does (README): the shop server stand-in, then MainActivity from the
 * launcher; opens the tab named by -Dtab (find, booktype, mystudy, exchange, mine), prints the texts on
 * the screen and writes target/screen-TAB.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		ShopTestSupport.server();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShopTestSupport.settle();
		String tab = System.getProperty("tab", "find");
		int[] tabs = {R.id.id_tab_find, R.id.id_tab_booktype, R.id.id_tab_mystudy, R.id.id_tab_exchange, R.id.id_tab_mine};
		String[] names = {"find", "booktype", "mystudy", "exchange", "mine"};
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(tab)) {
				activity.findViewById(tabs[i]).performClick();
			}
		}
		ShopTestSupport.settle();
		System.out.println("=== screen: " + tab + " ===");
		System.out.println(ShopTestSupport.visibleText(activity));
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen-" + tab + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("=== picture: " + png.getAbsolutePath() + " ===");
	}
}
