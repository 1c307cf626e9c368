/*
 * Exercises the NcnLibrary plugin end to end. chooseFolder opens the Android folder picker, the
 * test answers it with a tree URI served by DocumentStorage, and the plugin scans that tree into a
 * numbered list of songs tied to a session string. readSong and readSongs fetch songs by index and
 * session and return file contents in Base64. cancel, finish and an out-of-range index make reads
 * fail with the expired-list message. Song files live in a temporary folder that DocumentStorage
 * serves, and every call goes through Page.
 */
package com.ralmemex.prkkaraoke.basic;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.provider.DocumentsContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class NcnLibraryPluginTest {
  /**
   * Must match both the provider registered in registerStorage and the tree URI built in pick, or
   * the plugin's queries reach no provider.
   */
  private static final String AUTHORITY = "com.ralmemex.prkkaraoke.basic.documents";
  /**
   * The one message for a stale or unknown session, an index past the list, and reads after cancel
   * or finish.
   */
  private static final String EXPIRED = "อ่านเพลงไม่ได้: รายการนำเข้าหมดอายุ กรุณาเลือกโฟลเดอร์ใหม่";
  @Rule public TemporaryFolder storage = new TemporaryFolder();
  private final Page page = new Page();

  @Before
  public void registerStorage() {
    ProviderInfo info = new ProviderInfo();
    info.authority = AUTHORITY;
    // Registering the provider under AUTHORITY makes content URIs with that authority resolve
    // here; its folder is the temporary root, so document id "lib" is the folder that file()
    // writes under.
    Robolectric.buildContentProvider(DocumentStorage.class).create(info).get().folder = storage.getRoot();
  }

  /** Writes a file under the folder that the picker hands back, lib/. */
  private File file(String path, String text) throws Exception {
    File file = new File(storage.getRoot(), "lib/" + path);
    file.getParentFile().mkdirs();
    return Files.write(file.toPath(), text.getBytes(UTF_8)).toFile();
  }

  /** Waits for the folder picker that chooseFolder starts. */
  private Intent picker() throws Exception {
    // Polls for up to 20 s, running the main looper every 5 ms so that posted work gets the chance
    // to start the picker.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      page.runMainLooper();
      IntentForResult started = shadowOf(page.activity).peekNextStartedActivityForResult();
      if (started != null) return started.intent;
    }
    throw new AssertionError("the folder picker was not started");
  }

  /** Closes the picker with resultCode and the tree of lib/, and returns chooseFolder's answer. */
  private JSONObject pick(String chooseFolder, int resultCode) throws Exception {
    // Tree URI for document id "lib", the folder every test file sits in.
    Intent tree = new Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "lib"));
    picker();
    // getNextStartedActivityForResult consumes the picker request, unlike the peek in picker();
    // receiveResult then delivers resultCode and the tree back to the plugin.
    shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent, resultCode, tree);
    return page.answer(chooseFolder);
  }

  /** Calls chooseFolder and closes the picker with resultCode. */
  private JSONObject choose(int resultCode) throws Exception {
    return pick(page.send("NcnLibrary", "chooseFolder", "{}"), resultCode);
  }

  private JSONObject scan() throws Exception {
    return data(choose(Activity.RESULT_OK));
  }

  private JSONObject read(String method, int index, String session) throws Exception {
    // The session goes into the JSON text unescaped, so it must not contain a quote.
    return page.call("NcnLibrary", method, "{\"index\":" + index + ",\"session\":\"" + session + "\"}");
  }

  private static JSONObject data(JSONObject answer) throws Exception {
    // The whole answer is the failure message, so a rejected call shows its error.
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.optJSONObject("data");
  }

  private static String error(JSONObject answer) throws Exception {
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  private static String base64(String text) {
    return Base64.getEncoder().encodeToString(text.getBytes(UTF_8));
  }

  @Test
  public void chooseFolderScansTheTreeAndReadSongsReturnsEachSongInBase64() throws Exception {
    file("Pop/song/A01.mid", "midi A01");
    file("Pop/lyrics/A01.lyr", "lyric A01");
    file("Pop/cursor/A01.cur", "cursor A01");
    file("Pop/song/C03.mid", "midi C03");
    file("Pop/lyrics/C03.lyr", "lyric C03");
    file("Rock/B02.prk", "prk B02");
    file("notes.txt", "not a song");
    // The listener is registered before chooseFolder so that scanProgress events reach it; each
    // event becomes one more answer under the listener's id.
    String listener = page.send("NcnLibrary", "addListener", "{\"eventName\":\"scanProgress\"}");
    String call = page.send("NcnLibrary", "chooseFolder", "{}");
    Intent picker = picker();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION, picker.getFlags());
    JSONObject scan = data(pick(call, Activity.RESULT_OK));
    // The two complete songs are B02 (a .prk) and A01 (midi, lyric and cursor); C03 has no .cur
    // file and counts as incomplete, and notes.txt is no song at all.
    assertEquals(2, scan.getInt("count"));
    assertEquals(1, scan.getInt("incomplete"));
    assertFalse(scan.getBoolean("cancelled"));
    assertTrue(data(page.answers(listener).get(0)).getInt("files") > 0);

    JSONObject batch = data(read("readSongs", 0, scan.getString("session")));
    assertEquals(2, batch.getInt("nextIndex"));
    JSONArray songs = batch.getJSONArray("songs");
    // B02 comes ahead of A01 even though DocumentStorage lists Pop before Rock.
    assertEquals("B02", songs.getJSONObject(0).getString("code"));
    assertEquals(base64("prk B02"), songs.getJSONObject(0).getString("prk"));
    JSONObject a01 = songs.getJSONObject(1);
    assertEquals("A01", a01.getString("code"));
    assertEquals(base64("midi A01"), a01.getString("midi"));
    assertEquals(base64("lyric A01"), a01.getString("lyric"));
    assertEquals(base64("cursor A01"), a01.getString("cursor"));
  }

  @Test
  public void chooseFolderResolvesCancelledWhenThePickerClosesAndRejectsWithoutAPicker() throws Exception {
    assertTrue(data(choose(Activity.RESULT_CANCELED)).getBoolean("cancelled"));
    // With activity checking on, Robolectric refuses an intent that no activity resolves, so the
    // picker cannot start and chooseFolder must reject.
    shadowOf(page.activity.getApplication()).checkActivities(true);
    assertEquals("เครื่องนี้ไม่มีหน้าต่างเลือกโฟลเดอร์ของ Android ใช้เลือกไฟล์เพลงในตั้งค่าแทนได้",
        error(page.call("NcnLibrary", "chooseFolder", "{}")));
  }

  @Test
  public void twoMidiFilesForOneSongRejectTheScan() throws Exception {
    file("song/A01.mid", "one");
    file("song/A01.midi", "two");
    // .mid and .midi files with the same code clash and fail the whole scan.
    assertEquals("อ่านโฟลเดอร์ไม่ได้: รหัส MIDI ซ้ำในชุด A01", error(choose(Activity.RESULT_OK)));
  }

  @Test
  public void readSongsReadsAtMostEightAndAFailedFileMarksOnlyItsOwnSong() throws Exception {
    for (int i = 1; i <= 9; i++) file("S" + i + ".prk", "song " + i);
    // S2 grows to 24 MiB plus one byte, just over the limit.
    try (RandomAccessFile big = new RandomAccessFile(file("S2.prk", ""), "rw")) {
      big.setLength(24 * 1024 * 1024 + 1);
    }
    String session = scan().getString("session");
    JSONObject first = data(read("readSongs", 0, session));
    // One batch holds at most eight songs, so nextIndex is 8; reading from 8 gives S9 alone and
    // nextIndex 9.
    assertEquals(8, first.getInt("nextIndex"));
    JSONArray songs = first.getJSONArray("songs");
    assertEquals(8, songs.length());
    assertEquals(base64("song 1"), songs.getJSONObject(0).getString("prk"));
    // Only the oversized song carries an error; S1 and S3 on either side are still read.
    assertEquals("ไฟล์เพลงใหญ่เกิน 24 MB", songs.getJSONObject(1).getString("error"));
    assertEquals(base64("song 3"), songs.getJSONObject(2).getString("prk"));
    JSONObject last = data(read("readSongs", 8, session));
    assertEquals(9, last.getInt("nextIndex"));
    assertEquals("S9", last.getJSONArray("songs").getJSONObject(0).getString("code"));
  }

  @Test
  public void readSongReadsOneSongAndBothReadsRejectAStaleSessionOrAnIndexOutOfRange() throws Exception {
    file("A01.prk", "prk A01");
    String session = scan().getString("session");
    assertEquals(base64("prk A01"), data(read("readSong", 0, session)).getString("prk"));
    assertEquals(EXPIRED, error(read("readSong", 0, "an earlier scan")));
    // With one song in the list, index 1 is out of range.
    assertEquals(EXPIRED, error(read("readSongs", 1, session)));
  }

  @Test
  public void cancelStopsAScanAndReadsUntilTheNextChooseFolder() throws Exception {
    file("A01.prk", "prk A01");
    String session = scan().getString("session");
    data(page.call("NcnLibrary", "cancel", "{}"));
    assertEquals(EXPIRED, error(read("readSong", 0, session)));

    String call = page.send("NcnLibrary", "chooseFolder", "{}");
    picker();
    // Cancelling while the picker is open makes even an OK result resolve as cancelled, with no
    // songs.
    data(page.call("NcnLibrary", "cancel", "{}"));
    JSONObject cancelled = data(pick(call, Activity.RESULT_OK));
    assertTrue(cancelled.getBoolean("cancelled"));
    assertEquals(0, cancelled.getInt("count"));

    // A fresh chooseFolder scans again and its session reads normally.
    session = scan().getString("session");
    assertEquals(base64("prk A01"), data(read("readSong", 0, session)).getString("prk"));
  }

  @Test
  public void finishClearsTheListSoLaterReadsReject() throws Exception {
    file("A01.prk", "prk A01");
    String session = scan().getString("session");
    data(page.call("NcnLibrary", "finish", "{}"));
    assertEquals(EXPIRED, error(read("readSongs", 0, session)));
  }
}
