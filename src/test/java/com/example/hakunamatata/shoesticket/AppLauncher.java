package com.example.hakunamatata.shoesticket;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.example.hakunamatata.shoesticket.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: MainActivity under Robolectric, its host, with the API address from -Dapi
 * and the employee type from -DemployeeType (none when unset). It runs the main looper until the
 * list has loaded, then prints each row as it shows. Surefire runs it only when asked by name:
 * mvn test -Dtest=AppLauncher -Dapi=http://127.0.0.1:8080 -DemployeeType=SalesPerson
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private static final int[] TEXTS = {R.id.tv_time, R.id.tv_sometext, R.id.tv_colorsize, R.id.tv_custname,
            R.id.tv_salesperson, R.id.tv_currentstock};

    @Test
    public void run() {
        MainActivity activity = TestApi.start(System.getProperty("api"), System.getProperty("employeeType"));
        RecyclerView list = TestApi.list(activity);
        TestApi.idleUntil(() -> list.getChildCount() > 0);
        System.out.println(list.getChildCount() + " rows:");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder line = new StringBuilder(TestApi.text(row, R.id.tv_ticketid));
            for (int id : TEXTS) {
                line.append(" | ").append(TestApi.text(row, id));
            }
            View stage = row.findViewById(R.id.btn_scan);
            line.append(" | button ").append(TestApi.text(row, R.id.btn_scan))
                    .append(stage.getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)");
            System.out.println(line);
        }
    }
}
