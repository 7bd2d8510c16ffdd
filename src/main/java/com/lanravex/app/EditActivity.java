/*
 * Builds a right-to-left form in code for adding a connection or editing one whose id arrives as
 * the "id" extra. A profile comes from the document picker or from an ACTION_VIEW intent; it is
 * checked by VpnProfile.parse and held in profileText. save checks the IP and mask and writes
 * through Connections. For a new connection it then asks for VPN permission before calling
 * PrVpnService.start. savedId carries the new id across that permission round trip.
 */
package com.lanravex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** إضافة/تعديل اتصال: ملف .vpn + IP + Subnet Mask. يشتغل أيضاً عند فتح ملف .vpn من مدير الملفات. */
public final class EditActivity extends android.app.Activity {
  private static final int REQ_FILE = 1;
  private static final int REQ_VPN = 2;

  private Connections store;
  private Connections.Item editing; // null = اتصال جديد
  private String profileText; // نص الملف المختار
  private String fileName;

  private TextView file;
  private EditText ip;
  private EditText mask;
  private TextView note;
  /**
   * Survives recreation through onSaveInstanceState, so onActivityResult still knows which
   * connection to start.
   */
  private String savedId;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    savedId = state == null ? null : state.getString("savedId");
    store = new Connections(this);
    String id = getIntent().getStringExtra("id");
    // get returns null for a missing or unknown id, which puts the screen in add mode.
    editing = store.get(id);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.WHITE);
    root.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);

    root.addView(Ui.header(this, editing == null ? "إضافة اتصال" : editing.name));

    ScrollView scroll = new ScrollView(this);
    LinearLayout body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    int p = Ui.dp(this, 18);
    body.setPadding(p, p, p, p);
    scroll.addView(body);
    root.addView(
        scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    // ملف الـ .vpn
    LinearLayout fileBox = new LinearLayout(this);
    fileBox.setOrientation(LinearLayout.VERTICAL);
    fileBox.setBackground(Ui.rounded(this, Ui.SOFT, 12));
    fileBox.setPadding(p, p, p, p);
    file = Ui.text(this, editing == null ? "لسه مفيش ملف" : editing.name, 16, Ui.INK, true);
    fileBox.addView(file);
    Button pick = Ui.button(this, "اختيار ملف .vpn", Ui.BRAND, Color.WHITE);
    pick.setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(android.view.View v) {
            pickFile();
          }
        });
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 46));
    lp.topMargin = Ui.dp(this, 12);
    fileBox.addView(pick, lp);
    body.addView(fileBox);

    // IP والـ Mask
    TextView lblNet = Ui.text(this, "IP الموبايل", 15, Ui.INK, true);
    lblNet.setPadding(0, Ui.dp(this, 20), 0, Ui.dp(this, 2));
    body.addView(lblNet);

    ip = field(body, "IP", editing == null ? "" : editing.ip);
    // A new connection starts with the common /24 mask; an edit shows the stored values.
    mask = field(body, "Subnet Mask", editing == null ? "255.255.255.0" : editing.mask);

    note = Ui.text(this, "", 13, Ui.RED, false);
    note.setPadding(0, Ui.dp(this, 10), 0, 0);
    body.addView(note);

    // حفظ وتشغيل / حفظ
    Button save = Ui.button(this, editing == null ? "حفظ واتصال" : "حفظ", Ui.BRAND, Color.WHITE);
    save.setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(android.view.View v) {
            save();
          }
        });
    LinearLayout.LayoutParams saveLp =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 52));
    saveLp.topMargin = Ui.dp(this, 14);
    body.addView(save, saveLp);

    if (editing != null) {
      Button del = Ui.button(this, "حذف الاتصال", Ui.SOFT, Ui.RED);
      del.setOnClickListener(
          new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
              confirmDelete();
            }
          });
      LinearLayout.LayoutParams delLp =
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 48));
      delLp.topMargin = Ui.dp(this, 10);
      body.addView(del, delLp);
    }

    setContentView(root);

    // جاي من فتح ملف .vpn
    Intent in = getIntent();
    // Opening a file from outside arrives as ACTION_VIEW; it is loaded only after the views exist,
    // because load writes to file and note.
    if (Intent.ACTION_VIEW.equals(in.getAction()) && in.getData() != null) {
      load(in.getData());
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putString("savedId", savedId);
  }

  private EditText field(LinearLayout parent, String label, String value) {
    TextView lbl = Ui.text(this, label, 13, Ui.MUTED, false);
    lbl.setPadding(0, Ui.dp(this, 10), 0, 0);
    parent.addView(lbl);
    EditText e = new EditText(this);
    e.setText(value);
    e.setSingleLine(true);
    e.setInputType(InputType.TYPE_CLASS_PHONE);
    e.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
    e.setGravity(Gravity.START);
    parent.addView(e, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    return e;
  }

  // ===== اختيار الملف =====
  private void pickFile() {
    Intent f =
        new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*");
    startActivityForResult(f, REQ_FILE);
  }

  @Override
  protected void onActivityResult(int req, int res, Intent data) {
    if (req == REQ_FILE && res == RESULT_OK && data != null && data.getData() != null) {
      load(data.getData());
    }
    // Whether or not permission was granted, the screen closes; the connection starts only on
    // RESULT_OK with a saved id.
    if (req == REQ_VPN) {
      // بعد موافقة الإذن: شغّل الاتصال المحفوظ
      if (res == RESULT_OK && savedId != null) {
        PrVpnService.start(this, savedId);
      }
      finish();
    }
  }

  private void load(Uri uri) {
    try (InputStream in = getContentResolver().openInputStream(uri)) {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int k;
      // Stops reading once 1 MiB is buffered or the stream ends.
      while ((k = in.read(buf)) > 0 && bo.size() < 1024 * 1024) {
        bo.write(buf, 0, k);
      }
      String text = bo.toString("UTF-8");
      // The parse result is discarded; only a BadProfileException matters, and its message is
      // shown in note.
      com.lanravex.core.VpnProfile.parse(text); // تحقق بس
      profileText = text;
      fileName = displayName(uri);
      file.setText(fileName);
      note.setText("");
    } catch (com.lanravex.core.VpnProfile.BadProfileException e) {
      // A failed load clears profileText, so save refuses a new connection until a valid file is
      // picked.
      profileText = null;
      note.setText(e.getMessage());
    } catch (java.io.IOException | RuntimeException e) {
      profileText = null;
      note.setText("تعذّر قراءة الملف.");
    }
  }

  /**
   * Tries the provider's display name, then the last path segment, then "VPN", and strips a
   * case-insensitive .vpn suffix, e.g. "Office.VPN" becomes "Office".
   */
  private String displayName(Uri uri) {
    String name = null;
    android.database.Cursor c =
        getContentResolver().query(uri, null, null, null, null);
    if (c != null) {
      int col = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
      if (col >= 0 && c.moveToFirst()) {
        name = c.getString(col);
      }
      c.close();
    }
    if (name == null) {
      name = uri.getLastPathSegment();
    }
    if (name == null) {
      name = "VPN";
    }
    if (name.toLowerCase().endsWith(".vpn")) {
      name = name.substring(0, name.length() - 4);
    }
    return name;
  }

  // ===== الحفظ =====
  private static boolean isIp(String s) {
    String[] p = s.split("\\.");
    if (p.length != 4) {
      return false;
    }
    for (String x : p) {
      try {
        int v = Integer.parseInt(x);
        if (v < 0 || v > 255) {
          return false;
        }
      } catch (NumberFormatException e) {
        return false;
      }
    }
    return true;
  }

  private static boolean isMask(String s) {
    if (!isIp(s)) {
      return false;
    }
    long m = 0;
    for (String x : s.split("\\.")) {
      m = (m << 8) | Integer.parseInt(x);
    }
    long inv = (~m) & 0xFFFFFFFFL;
    if (m == 0) {
      return false;
    }
    return (inv & (inv + 1)) == 0; // mask صالح = الـ bits العلوية كلها 1
  }

  private void save() {
    String ipTxt = ip.getText().toString().trim();
    String maskTxt = mask.getText().toString().trim();

    // Only a new connection must have a file; an edit may keep its stored profile.
    if (editing == null && profileText == null) {
      note.setText("اختار ملف الـ .vpn الأول.");
      return;
    }
    if (!isIp(ipTxt)) {
      note.setText("اكتب IP صحيح للموبايل.");
      return;
    }
    if (!isMask(maskTxt)) {
      note.setText("الـ Subnet Mask مش صحيحة.");
      return;
    }

    // A new connection whose file name matches an existing entry, case-insensitively, overwrites
    // that entry instead of adding a duplicate.
    Connections.Item it = (editing != null) ? editing : store.findByName(fileName);
    if (it == null) {
      it = new Connections.Item();
    }
    // An edit keeps its name even when a new file is picked.
    if (fileName != null && editing == null) {
      it.name = fileName;
    }
    if (profileText != null) {
      it.profile = profileText;
    }
    it.ip = ipTxt;
    it.mask = maskTxt;

    // Checked before store.save, which gives a brand-new item its id; a new item therefore never
    // counts as active.
    boolean wasActive = it.id != null && it.id.equals(PrVpnService.activeId);
    store.save(it);

    // لو الاتصال ده شغال، نوقفه
    if (wasActive) {
      PrVpnService.stop(this);
    }
    if (editing != null) {
      finish();
    } else {
      savedId = it.id;
      // اتصال جديد + تشغيل: لازم إذن VPN الأول
      Intent vpn = android.net.VpnService.prepare(this);
      if (vpn != null) {
        startActivityForResult(vpn, REQ_VPN);
      } else {
        PrVpnService.start(this, savedId);
        finish();
      }
    }
  }

  // ===== حذف =====
  private void confirmDelete() {
    new AlertDialog.Builder(this)
        .setMessage("حذف الاتصال \"" + editing.name + "\"؟")
        .setPositiveButton(
            "حذف",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface d, int w) {
                // A running connection is stopped before its entry is removed from the store.
                if (editing.id.equals(PrVpnService.activeId)) {
                  PrVpnService.stop(EditActivity.this);
                }
                store.delete(editing.id);
                finish();
              }
            })
        .setNegativeButton("إلغاء", null)
        .show();
  }
}
