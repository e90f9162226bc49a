package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ShellScratchTest {
    public static class A extends Activity {
        @Override protected void onCreate(Bundle b) {
            setTheme(R.style.AppTheme);
            super.onCreate(b);
            setContentView(getIntent().getIntExtra("layout", 0));
        }
    }
    void png(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("/tmp/shell-" + name + ".png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
    @Test
    public void render() throws Exception {
        A home = Robolectric.buildActivity(A.class, new android.content.Intent().putExtra("layout", R.layout.homeview)).setup().get();
        ((ImageView) home.findViewById(R.id.statusicon)).setImageResource(R.drawable.status_green);
        ((TextView) home.findViewById(R.id.statustext)).setText(R.string.status_device_protected);
        ((TextView) home.findViewById(R.id.subscriptiontype)).setText("Trial: 30 days left");
        ((TextView) home.findViewById(R.id.subscriptiontype)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.status_green, 0, 0, 0);
        ((TextView) home.findViewById(R.id.lastupdate)).setText("Last update: never");
        ((TextView) home.findViewById(R.id.lastupdate)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.refresh_red, 0, 0, 0);
        android.view.ViewGroup grid = (android.view.ViewGroup) home.findViewById(R.id.homeview_grid_layout);
        View tile = home.getLayoutInflater().inflate(R.layout.homeview_grid_item, grid, false);
        ((TextView) tile.findViewById(R.id.homeview_grid_item_title)).setText(R.string.page_anti_virus);
        grid.addView(tile);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        png(home, "home");
        A eula = Robolectric.buildActivity(A.class, new android.content.Intent().putExtra("layout", R.layout.eula_screen)).setup().get();
        ((TextView) eula.findViewById(R.id.eula_header)).setText(android.text.Html.fromHtml(eula.getString(R.string.eula_header_text, "x")));
        ((TextView) eula.findViewById(R.id.eula_statistics_container).findViewById(R.id.accept_text)).setText(R.string.statistics_participation_text);
        ((TextView) eula.findViewById(R.id.eula_footer_text)).setText(android.text.Html.fromHtml(eula.getString(R.string.eula_footer_text, "x")));
        png(eula, "eula");
        A main = Robolectric.buildActivity(A.class, new android.content.Intent().putExtra("layout", R.layout.activity_main)).setup().get();
        View menu = main.findViewById(R.id.navigation_menu);
        TextView row = (TextView) main.getLayoutInflater().inflate(R.layout.navigation_menu_item, (android.view.ViewGroup) menu, false);
        row.setText("Home"); ((android.view.ViewGroup) menu).addView(row);
        ((android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout)).ˋ(menu);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        png(main, "drawer");
    }
}
