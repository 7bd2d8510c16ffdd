/*
 * Robolectric tests of the home, edit, file-picking and log screens, plus static helpers that the
 * other test classes import. The helpers walk the window's view tree to find, click or read texts,
 * fill the IP and mask fields, write files, save connection items with a fixed address and open
 * screens. resetStatics runs before each test so that status and log left by an earlier test do
 * not carry over. Consent is controlled through ShadowVpnService: unless a test sets a null
 * prepare result, starting a connection asks for consent first.
 */
package com.lanravex.app;

import static com.lanravex.core.VpnSessionTest.vpn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  /**
   * Shown on the home screen when nothing is saved; NO_FILE is shown when saving without a chosen
   * file.
   */
  static final String NONE = "مفيش اتصالات لسه. دوس إضافة اتصال.";
  static final String NO_FILE = "اختار ملف الـ .vpn الأول.";
  final Application app = RuntimeEnvironment.getApplication();
  final Connections store = new Connections(app);

  @Before
  public void resetStatics() throws Exception {
    PrVpnService.activeId = null;
    PrVpnService.failedId = null;
    PrVpnService.message = "";
    // AppLog keeps a private static field named file, which is set back to null by reflection.
    Field log = AppLog.class.getDeclaredField("file");
    log.setAccessible(true);
    log.set(null, null);
  }

  static List<String> shown(Activity a) {
    return Launch.texts(a.getWindow().getDecorView());
  }

  static TextView find(Activity a, String text) {
    for (View v : Launch.views(a.getWindow().getDecorView())) {
      // The text must match exactly, and the first such view in tree order wins.
      if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
        return (TextView) v;
      }
    }
    // The failure lists every visible text so that it shows what was on screen.
    throw new AssertionError("no " + text + " in " + shown(a));
  }

  static void click(Activity a, String text) {
    find(a, text).performClick();
  }

  static void type(Activity a, String ip, String mask) {
    List<View> all = Launch.views(a.getWindow().getDecorView());
    // Only EditTexts remain, in tree order: the first is taken as the IP field and the second as
    // the mask.
    all.removeIf(v -> !(v instanceof EditText));
    ((EditText) all.get(0)).setText(ip);
    ((EditText) all.get(1)).setText(mask);
  }

  Uri file(String name, String text) throws Exception {
    File f = new File(app.getCacheDir(), name);
    Files.writeString(f.toPath(), text);
    return Uri.fromFile(f);
  }

  static Connections.Item saved(String name, String profile) throws Exception {
    Connections.Item it = new Connections.Item();
    it.name = name;
    it.profile = vpn(profile);
    it.ip = "192.168.30.10";
    it.mask = "255.255.255.0";
    // save fills in the item's id, which callers read from the returned item.
    new Connections(RuntimeEnvironment.getApplication()).save(it);
    return it;
  }

  static MainActivity home() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  EditActivity edit(String id) {
    return Robolectric.buildActivity(EditActivity.class,
        new Intent(app, EditActivity.class).putExtra("id", id)).setup().get();
  }

  /** Picks a file through the document picker's result. */
  static void pick(Activity a, Uri uri) {
    click(a, "اختيار ملف .vpn");
    Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
    // The picker must be the system open-document one; its result then hands back the chosen Uri.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.getAction());
    shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(uri));
  }

  @Test
  public void homeListsSavedConnections() throws Exception {
    // With nothing saved the empty-list text shows; after two saves it is gone and each row shows
    // the not-connected status.
    assertTrue(shown(home()).contains(NONE));
    saved("office", "test");
    saved("home", "test");
    List<String> t = shown(home());
    assertFalse(t.contains(NONE));
    assertTrue(t.containsAll(List.of("office", "home")));
    assertEquals(2, Collections.frequency(t, "غير متصل"));
  }

  @Test
  public void addRefusesBadFilesAndFields() throws Exception {
    EditActivity a = edit(null);
    // Saving before picking a file shows the no-file message.
    click(a, "حفظ واتصال");
    assertTrue(shown(a).contains(NO_FILE));
    String good = vpn("test");
    // Each bad file pairs content with the message it should bring up: unreadable text, a profile
    // with one password value swapped, and certificate auth (AuthType 4).
    String[][] bad = {
      {"junk", "ده مش ملف اتصال SoftEther صالح."},
      {good.replace("GHwFtz8kQ8EKhGQYo+UxYv4AZFs=", "AAAAAAAAAAAAAAAAAAAAAAAAAAA="),
        "الملف اتصدّر من غير الباسورد. اعمل Export تاني واختار No لما يسألك عن مسح الباسورد."},
      {good.replace("AuthType 1", "AuthType 4"), "الاتصال ده بشهادة، والموبايل بيدعم الباسورد بس."},
    };
    for (String[] c : bad) {
      pick(a, file("bad.vpn", c[0]));
      assertTrue(shown(a).contains(c[1]));
      // A rejected file leaves no file chosen, so saving shows the no-file message again.
      click(a, "حفظ واتصال");
      assertTrue(shown(a).contains(NO_FILE));
    }
    pick(a, file("Office.vpn", good));
    // The connection's name comes from the file name without .vpn.
    assertTrue(shown(a).contains("Office"));
    // An IP with only three parts and then a non-contiguous mask are each refused, and nothing is
    // stored.
    type(a, "192.168.30", "255.255.255.0");
    click(a, "حفظ واتصال");
    assertTrue(shown(a).contains("اكتب IP صحيح للموبايل."));
    type(a, "192.168.30.10", "255.0.255.0");
    click(a, "حفظ واتصال");
    assertTrue(shown(a).contains("الـ Subnet Mask مش صحيحة."));
    assertTrue(store.all().isEmpty());
  }

  @Test
  public void addSavesAndStartsAfterConsent() throws Exception {
    EditActivity a = edit(null);
    pick(a, file("Office.vpn", vpn("test")));
    type(a, "192.168.30.10", "255.255.255.0");
    click(a, "حفظ واتصال");
    // findByName ignores case, so "office" finds "Office".
    Connections.Item it = store.findByName("office");
    assertEquals("Office", it.name);
    assertEquals(vpn("test"), it.profile);
    assertEquals("192.168.30.10", it.ip);
    assertEquals("255.255.255.0", it.mask);
    // The item is saved, but the service waits for the consent that the result below grants, after
    // which the screen finishes.
    assertNull(shadowOf(app).getNextStartedService());
    Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
    shadowOf(a).receiveResult(consent, Activity.RESULT_OK, null);
    assertEquals(it.id, shadowOf(app).getNextStartedService().getStringExtra("id"));
    assertTrue(a.isFinishing());

    // With consent already given, the start intent follows the save at once.
    ShadowVpnService.setPrepareResult(null);
    a = edit(null);
    pick(a, file("Home.vpn", vpn("test")));
    type(a, "192.168.30.11", "255.255.255.0");
    click(a, "حفظ واتصال");
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(store.findByName("Home").id, start.getStringExtra("id"));
    assertEquals("start", start.getAction());
  }

  @Test
  public void fileManagerOpensTheFile() throws Exception {
    // PatternMatcher does not backtrack: a dot earlier in the path (as in the app's data dir)
    // would hide ".vpn", so the file lies in the temp dir.
    File f = new File(System.getProperty("java.io.tmpdir"), "Home.vpn");
    Files.writeString(f.toPath(), vpn("test"));
    // Opening a .vpn file from elsewhere resolves to EditActivity, which shows the name taken from
    // the file.
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
    assertEquals(EditActivity.class.getName(),
        app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
    assertTrue(shown(Robolectric.buildActivity(EditActivity.class, view).setup().get())
        .contains("Home"));
  }

  @Test
  public void editSavesNewAddressAndStopsTheActiveOne() throws Exception {
    Connections.Item it = saved("office", "test");
    PrVpnService.activeId = it.id;
    EditActivity a = edit(it.id);
    type(a, "10.0.0.5", "255.255.0.0");
    // Saving changes to the active connection also sends a stop intent, and the name stays the
    // same.
    click(a, "حفظ");
    Connections.Item back = store.get(it.id);
    assertEquals("office", back.name);
    assertEquals("10.0.0.5", back.ip);
    assertEquals("255.255.0.0", back.mask);
    assertEquals("stop", shadowOf(app).getNextStartedService().getAction());
    assertTrue(a.isFinishing());
  }

  @Test
  public void deleteAfterConfirming() throws Exception {
    Connections.Item it = saved("office", "test");
    store.setLast(it.id);
    click(edit(it.id), "حذف الاتصال");
    // Deletion happens only after the dialog's positive button, and it clears the last id too.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(store.get(it.id));
    assertTrue(store.all().isEmpty());
    assertEquals("", store.last());
  }

  @Test
  public void logShowsAndSharesTheLines() {
    MainActivity m = home();
    click(m, "السجل");
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    // An empty log shows its own message; after one entry is added, the dialog text ends with that
    // line.
    assertTrue(Launch.texts(d.getWindow().getDecorView()).contains("السجل فاضي"));
    d.dismiss();
    AppLog.add("connected");
    click(m, "السجل");
    d = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(Launch.texts(d.getWindow().getDecorView()).stream()
        .anyMatch(t -> t.endsWith(" connected\n")));
    // The positive button shares the log through a chooser wrapping ACTION_SEND, with the lines as
    // text.
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent chooser = shadowOf(m).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" connected\n"));
  }
}
