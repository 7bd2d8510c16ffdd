/*
 * Stores connection entries in a private SharedPreferences file. A comma-separated "ids" list sets
 * which entries exist and their order, and each entry's fields sit under keys prefixed by its id.
 * Item is a plain mutable holder: get builds one, and save writes it back and gives it an id on
 * its first write. The same file also keeps the id of the last started connection and a random
 * 20-byte machine id.
 */
package com.lanravex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * مخزن الاتصالات في SharedPreferences — لكل اتصال: الاسم والملف والـ IP والـ Mask.
 * كل المفاتيح تحت prefix الـ id: id.name, id.profile, id.ip, id.mask
 */
final class Connections {
  private static final String FILE = "connections";
  private final SharedPreferences prefs;

  static final class Item {
    String id;
    String name;
    String profile;
    String ip;
    String mask;
  }

  Connections(Context ctx) {
    prefs = ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  List<Item> all() {
    List<Item> out = new ArrayList<>();
    String ids = prefs.getString("ids", "");
    // With nothing stored, split yields one empty string, which get rejects, so the list comes
    // back empty; ids without a name key are skipped too.
    for (String id : ids.split(",")) {
      Item it = get(id);
      if (it != null) {
        out.add(it);
      }
    }
    return out;
  }

  Item get(String id) {
    if (id == null || id.isEmpty() || !prefs.contains(id + ".name")) {
      return null;
    }
    Item it = new Item();
    it.id = id;
    it.name = prefs.getString(id + ".name", "");
    it.profile = prefs.getString(id + ".profile", "");
    it.ip = prefs.getString(id + ".ip", "");
    it.mask = prefs.getString(id + ".mask", "255.255.255.0");
    return it;
  }

  Item findByName(String name) {
    for (Item it : all()) {
      if (it.name.equalsIgnoreCase(name)) {
        return it;
      }
    }
    return null;
  }

  void save(Item it) {
    SharedPreferences.Editor e = prefs.edit();
    if (it.id == null) {
      // A new id is a random UUID with its dashes stripped (32 hex chars), appended to ids in the
      // same apply as the fields.
      it.id = UUID.randomUUID().toString().replace("-", "");
      String ids = prefs.getString("ids", "");
      e.putString("ids", ids.isEmpty() ? it.id : ids + "," + it.id);
    }
    e.putString(it.id + ".name", it.name)
        .putString(it.id + ".profile", it.profile)
        .putString(it.id + ".ip", it.ip)
        .putString(it.id + ".mask", it.mask)
        .apply();
  }

  void delete(String id) {
    StringBuilder sb = new StringBuilder();
    for (String cur : prefs.getString("ids", "").split(",")) {
      // Empty entries are dropped while the list is rebuilt without the deleted id.
      if (cur.equals(id) || cur.isEmpty()) {
        continue;
      }
      sb.append(sb.length() == 0 ? "" : ",").append(cur);
    }
    SharedPreferences.Editor e = prefs.edit().putString("ids", sb.toString());
    e.remove(id + ".name").remove(id + ".profile").remove(id + ".ip").remove(id + ".mask");
    // Clearing last stops BootReceiver from restarting a deleted entry.
    if (id.equals(prefs.getString("last", ""))) {
      e.remove("last");
    }
    e.apply();
  }

  /** آخر اتصال بدأناه — يُعاد تشغيله تلقائياً بعد الإقلاع. */
  String last() {
    return prefs.getString("last", "");
  }

  void setLast(String id) {
    prefs.edit().putString("last", id == null ? "" : id).apply();
  }

  /** معرّف ثابت للجهاز (40 hex). */
  byte[] machineId() {
    String hex = prefs.getString("machine", "");
    byte[] out = new byte[20];
    // Exactly 40 stored chars are decoded two hex digits per byte, e.g. "0a" gives 10; anything
    // else makes a fresh random id, saved as lowercase hex and returned.
    if (hex.length() == 40) {
      for (int i = 0; i < 20; i++) {
        out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
      }
    } else {
      new SecureRandom().nextBytes(out);
      StringBuilder sb = new StringBuilder();
      for (byte b : out) {
        sb.append(String.format("%02x", b & 0xff));
      }
      prefs.edit().putString("machine", sb.toString()).apply();
    }
    return out;
  }
}
