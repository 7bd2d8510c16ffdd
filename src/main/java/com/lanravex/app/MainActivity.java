/*
 * A home screen built entirely in code. onCreate lays out a mirrored page with a header, a
 * scrollable list, an add button and a log link. onResume rebuilds one row per stored connection
 * and starts a 400 ms tick that repaints every row from the static fields of PrVpnService
 * (activeId, state, message, failedId); onPause stops the tick. A row's button either stops the
 * active connection or starts its own, going through the system VPN consent prompt when needed,
 * with pendingId carrying the chosen id across that prompt.
 */
package com.lanravex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen: lists saved connections and connects/disconnects one at a time.
 */
public final class MainActivity extends Activity {

    /**
     * Request code that onActivityResult checks to recognise the result of the consent prompt.
     */
    private static final int REQ_VPN = 1;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * tick runs on the UI thread where views may be changed.
     */
    private final Handler handler = new Handler();
    private Connections store;
    private LinearLayout list;
    /**
     * Holds one entry per row in list, in the order of store.all(); refresh walks it, so it must
     * be cleared together with the row views.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Id of the connection waiting on the consent prompt, or null when no prompt is pending.
     */
    private String pendingId;

    /**
     * Repaints and then reschedules itself. It is posted in onResume and removed in onPause, so it
     * runs only while the screen is in front.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            refresh();
            handler.postDelayed(this, 400);
        }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Restoring the id lets a consent result that arrives after the activity is recreated
        // still start the connection the user chose.
        pendingId = saved == null ? null : saved.getString("pendingId");
        store = new Connections(this);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.WHITE);
        // Right-to-left direction also flips the start and end margins used in rowView, so the dot
        // sits on the right and the button on the left.
        page.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        page.addView(Ui.header(this, "LanraVex"));

        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // A height of 0 with weight 1 gives the list all the space left over, keeping the add
        // button and log link pinned below it.
        page.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button add = Ui.button(this, "+ إضافة اتصال", Ui.BRAND, Color.WHITE);
        // Opens the editor without the "id" extra that a row tap passes.
        add.setOnClickListener(v -> startActivity(new Intent(this, EditActivity.class)));
        LinearLayout.LayoutParams addLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 52));
        addLp.setMargins(Ui.dp(this, 18), Ui.dp(this, 10), Ui.dp(this, 18), Ui.dp(this, 6));
        page.addView(add, addLp);

        TextView logLink = Ui.text(this, "السجل", 13, Ui.MUTED, false);
        logLink.setGravity(Gravity.CENTER);
        logLink.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 14));
        logLink.setOnClickListener(v -> showLog());
        page.addView(logLink);

        setContentView(page);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("pendingId", pendingId);   // kept while the consent prompt is showing
    }

    @Override protected void onResume() {
        super.onResume();
        build();
        handler.post(tick);
    }

    @Override protected void onPause() {
        super.onPause();
        handler.removeCallbacks(tick);
    }

    /**
     * Shows the log in a dialog with selectable text and a share button.
     */
    private void showLog() {
        // init runs before every read, each time the dialog opens.
        AppLog.init(this);
        String text = AppLog.read();
        final ScrollView scroll = new ScrollView(this);
        // An empty log shows a placeholder, but sharing still sends the raw text, which may be
        // empty.
        TextView body = Ui.text(this, text.isEmpty() ? "السجل فاضي" : text, 11, Ui.INK, false);
        body.setTextIsSelectable(true);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), 0);
        // Keeps log lines left-to-right inside the mirrored page.
        body.setTextDirection(View.TEXT_DIRECTION_LTR);
        scroll.addView(body);
        new android.app.AlertDialog.Builder(this)
                .setTitle("السجل")
                .setView(scroll)
                .setPositiveButton("مشاركة", (d, w) -> {
                    Intent share = new Intent(Intent.ACTION_SEND)
                            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(Intent.createChooser(share, "السجل"));
                })
                .setNegativeButton("إغلاق", null)
                .show();
    }

    /**
     * Runs on every resume, so changes made in the editor appear on return. With no items only the
     * placeholder is added and the loop adds nothing.
     */
    private void build() {
        list.removeAllViews();
        rows.clear();
        List<Connections.Item> items = store.all();
        if (items.isEmpty()) {
            TextView empty = Ui.text(this, "مفيش اتصالات لسه. دوس إضافة اتصال.",
                    15, Ui.MUTED, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, Ui.dp(this, 60), 0, 0);
            list.addView(empty);
        }
        for (Connections.Item item : items) list.addView(rowView(item));
    }

    /**
     * The row starts out in a neutral disconnected look that refresh overwrites on the next tick.
     */
    private View rowView(final Connections.Item item) {
        Row row = new Row();
        row.item = item;

        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);

        LinearLayout line = new LinearLayout(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Ui.dp(this, 18);
        line.setPadding(pad, Ui.dp(this, 14), pad, Ui.dp(this, 14));

        row.dot = new View(this);
        row.dot.setBackground(Ui.rounded(this, Ui.GREY, 7));
        LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(
                Ui.dp(this, 14), Ui.dp(this, 14));
        dotLp.setMarginEnd(Ui.dp(this, 12));
        line.addView(row.dot, dotLp);

        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        TextView name = Ui.text(this, item.name, 16, Ui.INK, true);
        name.setSingleLine(true);
        labels.addView(name);
        row.status = Ui.text(this, "غير متصل", 13, Ui.MUTED, false);
        labels.addView(row.status);
        labels.setOnClickListener(v -> startActivity(
                new Intent(this, EditActivity.class).putExtra("id", item.id)));
        line.addView(labels, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        row.action = Ui.button(this, "Connect", Ui.BRAND, Color.WHITE);
        row.action.setOnClickListener(v -> toggle(item.id));
        LinearLayout.LayoutParams act = new LinearLayout.LayoutParams(
                Ui.dp(this, 122), Ui.dp(this, 44));
        act.setMarginStart(Ui.dp(this, 10));
        line.addView(row.action, act);

        wrap.addView(line);
        // A full-width divider 1 pixel high.
        wrap.addView(Ui.line(this), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        rows.add(row);
        return wrap;
    }

    private void toggle(String id) {
        // Tapping the active connection's button stops it in any state, which is why refresh
        // labels it Cancel while connecting.
        if (id.equals(PrVpnService.activeId)) {
            PrVpnService.stop(this);
            return;
        }
        // prepare returns null once consent has already been given, so the service starts straight
        // away.
        Intent prep = android.net.VpnService.prepare(this);
        if (prep == null) {
            PrVpnService.start(this, id);
        } else {
            pendingId = id;
            startActivityForResult(prep, REQ_VPN);   // shows the system prompt
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // Starts only on an accepted prompt. pendingId is cleared for every result, so a stale id
        // is never reused later.
        if (req == REQ_VPN && res == RESULT_OK && pendingId != null) {
            PrVpnService.start(this, pendingId);
        }
        pendingId = null;
    }

    /**
     * The active id takes precedence over failedId. For example, with activeId "a", state
     * RECONNECTING and an empty message, row "a" gets the fallback reconnecting text, an amber dot
     * and Cancel, while a row whose id equals failedId shows the message in red with Connect.
     */
    private void refresh() {
        for (Row row : rows) {
            boolean mine = row.item.id.equals(PrVpnService.activeId);
            String label = "Connect";
            int dot = Ui.GREY;
            String text = "غير متصل";
            int color = Ui.MUTED;
            if (mine) {
                switch (PrVpnService.state) {
                    case CONNECTED:
                        text = "متصل  " + row.item.ip;
                        dot = Ui.GREEN;
                        label = "Disconnect";
                        break;
                    case RECONNECTING:
                        text = PrVpnService.message.isEmpty()
                                ? "الاتصال فصل، جاري إعادة الاتصال..."
                                : PrVpnService.message;
                        dot = Ui.AMBER;
                        label = "Cancel";
                        break;
                    // Any state other than CONNECTED or RECONNECTING is treated as still
                    // connecting.
                    default:
                        text = PrVpnService.message.isEmpty()
                                ? "جاري الاتصال..." : PrVpnService.message;
                        dot = Ui.AMBER;
                        label = "Cancel";
                }
            } else if (row.item.id.equals(PrVpnService.failedId)) {
                text = PrVpnService.message;
                dot = Ui.RED;
                color = Ui.RED;
            }
            row.status.setText(text);
            row.status.setTextColor(color);
            // A new rounded background is made for every row on each tick.
            row.dot.setBackground(Ui.rounded(this, dot, 7));
            row.action.setText(label);
        }
    }

    /**
     * Keeps the item and the three views of one row so refresh can update them without searching
     * the view tree.
     */
    private static final class Row {
        Connections.Item item;
        Button action;
        TextView status;
        View dot;
    }
}
