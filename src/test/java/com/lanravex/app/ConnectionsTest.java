/*
 * Checks Connections storage on the app context: items come back in save order, findByName ignores
 * case and returns null when nothing matches, deleting the last-used item resets last() to an
 * empty string, and machineId gives the same 20 bytes from separate instances.
 */
package com.lanravex.app;

import static com.lanravex.app.ScreensTest.saved;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
  final Connections store = new Connections(RuntimeEnvironment.getApplication());

  @Test
  public void keepsOrderFindsByNameAndDeletes() throws Exception {
    Connections.Item a = saved("Office", "test");
    Connections.Item b = saved("Home", "anon");
    assertEquals(List.of(a.id, b.id), store.all().stream().map(it -> it.id).toList());
    assertEquals(b.id, store.findByName("HOME").id);
    assertNull(store.findByName("Shop"));
    store.setLast(b.id);
    store.delete(a.id);
    // Deleting a different item leaves the last id as it was.
    assertEquals(b.id, store.last());
    store.delete(b.id);
    assertEquals("", store.last());
    assertEquals(List.of(), store.all());
    assertNull(store.get(b.id));
  }

  @Test
  public void machineIdIsStable() {
    byte[] id = store.machineId();
    assertEquals(20, id.length);
    assertArrayEquals(id, new Connections(RuntimeEnvironment.getApplication()).machineId());
  }
}
