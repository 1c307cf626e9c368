/*
 * Lets the page pick a folder through the system document-tree picker and scans it on a single
 * background thread for song files. It then serves the songs back as Base64 text, either in small
 * batches or one at a time. Each scan builds the songs list and a random session id. readSongs and
 * readSong run on the same worker and refuse an index or session that does not match the latest
 * scan, and finish clears both. cancel sets a volatile flag that stops the scan, batch reads and
 * file reads at their next check.
 */
package com.ralmemex.prkkaraoke.basic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "NcnLibrary")
public class NcnLibraryPlugin extends Plugin {
  /**
   * Per-file cap of 24 MiB of raw bytes, checked in read before each write.
   */
  private static final int MAX_BYTES = 24 * 1024 * 1024;

  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final ArrayList<Group> songs = new ArrayList<>();
  private volatile boolean cancelled;
  private String session = "";

  @PluginMethod
  public void chooseFolder(PluginCall call) {
    // Clearing the flag lets a new pick proceed after an earlier cancel.
    cancelled = false;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
    try {
      startActivityForResult(call, intent, "folderPicked");
    } catch (ActivityNotFoundException error) {
      call.reject("เครื่องนี้ไม่มีหน้าต่างเลือกโฟลเดอร์ของ Android ใช้เลือกไฟล์เพลงในตั้งค่าแทนได้");
    }
  }

  @ActivityCallback
  private void folderPicked(PluginCall call, ActivityResult result) {
    if (call == null) return;
    // Backing out of the picker resolves with cancelled instead of rejecting, so the page sees it
    // as a normal outcome.
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
      JSObject response = new JSObject();
      response.put("cancelled", true);
      call.resolve(response);
      return;
    }
    Uri tree = result.getData().getData();
    worker.execute(() -> {
      try {
        // The old list is dropped and a fresh session id is made before scanning, so earlier
        // session ids stop matching at once.
        songs.clear();
        session = UUID.randomUUID().toString();
        LinkedHashMap<String, Group> keyed = new LinkedHashMap<>();
        ArrayList<Group> prk = new ArrayList<>();
        ArrayDeque<Folder> folders = new ArrayDeque<>();
        HashSet<String> visited = new HashSet<>();
        // The walk is breadth-first from the picked root, which has depth 0 and an empty path
        // prefix.
        folders.add(new Folder(DocumentsContract.getTreeDocumentId(tree), "", 0));
        int scanned = 0;
        String[] columns = new String[] {
          DocumentsContract.Document.COLUMN_DOCUMENT_ID,
          DocumentsContract.Document.COLUMN_DISPLAY_NAME,
          DocumentsContract.Document.COLUMN_MIME_TYPE
        };
        while (!folders.isEmpty() && !cancelled) {
          Folder folder = folders.removeFirst();
          // If the provider lists the same folder id twice, this check stops it from being scanned
          // again.
          if (!visited.add(folder.id)) continue;
          Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, folder.id);
          try (Cursor cursor = getContext().getContentResolver().query(children, columns, null, null, null)) {
            if (cursor == null) continue;
            while (cursor.moveToNext() && !cancelled) {
              // The count covers rows across all folders, so the 500001st entry rejects the whole
              // pick.
              if (++scanned > 500000) throw new Exception("โฟลเดอร์มีไฟล์เกินกำหนด กรุณาเลือกโฟลเดอร์ย่อย");
              String id = cursor.getString(0), name = cursor.getString(1), mime = cursor.getString(2);
              if (id == null || name == null) continue;
              String relative = folder.path + name;
              if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                // Folders more than 32 levels below the root are skipped without notice. The
                // trailing slash lets child names be appended directly.
                if (folder.depth < 32) folders.add(new Folder(id, relative + "/", folder.depth + 1));
                continue;
              }
              int dot = name.lastIndexOf('.');
              if (dot < 0) continue;
              String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
              Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, id);
              // A .prk file stands alone as a song whose code is its name without the extension,
              // and it never merges with other files.
              if (ext.equals("prk")) {
                Group group = new Group();
                group.code = name.substring(0, dot);
                group.prk = document;
                prk.add(group);
                continue;
              }
              if (!ext.equals("mid") && !ext.equals("midi") && !ext.equals("lyr") && !ext.equals("cur")) continue;
              // Files of one song in song/, lyrics/ and cursor/ folders share a key.
              String key = relative.substring(0, relative.lastIndexOf('.')).replaceFirst("(?i)(^|/)(song|lyrics|cursor)/", "$1").toLowerCase(Locale.ROOT);
              Group group = keyed.get(key);
              if (group == null) {
                group = new Group();
                // The code is taken from the first file seen for this key.
                group.code = name.substring(0, dot);
                keyed.put(key, group);
              }
              if (ext.equals("mid") || ext.equals("midi")) {
                // A second MIDI for the same key rejects the whole scan, for example A1.mid beside
                // A1.midi. A repeated lyric or cursor file silently replaces the earlier one.
                if (group.midi != null) throw new Exception("รหัส MIDI ซ้ำในชุด " + group.code);
                group.midi = document;
              } else if (ext.equals("lyr")) {
                group.lyric = document;
              } else {
                group.cursor = document;
              }
            }
          }
          // Progress is sent after a folder when the running count mod 200 is below 20, such as 0
          // to 19 or 200 to 219. Because the check runs once per folder, large folders can skip
          // every window.
          if (scanned % 200 < 20) {
            JSObject progress = new JSObject();
            progress.put("files", scanned);
            notifyListeners("scanProgress", progress);
          }
        }
        int incomplete = 0;
        // After a cancel, songs stays empty and the response reports count 0 with cancelled true
        // instead of rejecting.
        if (!cancelled) {
          // Order is prk songs first, then complete groups in order of first appearance. Groups
          // missing any of the three files are only counted.
          songs.addAll(prk);
          for (Group group : keyed.values()) {
            if (group.midi != null && group.lyric != null && group.cursor != null) songs.add(group);
            else incomplete++;
          }
        }
        JSObject response = new JSObject();
        response.put("count", songs.size());
        response.put("incomplete", incomplete);
        response.put("session", session);
        response.put("cancelled", cancelled);
        call.resolve(response);
      } catch (Exception error) {
        call.reject("อ่านโฟลเดอร์ไม่ได้: " + error.getMessage());
      }
    });
  }

  @PluginMethod
  public void readSongs(PluginCall call) {
    int start = call.getInt("index", -1);
    String sessionId = call.getString("session", "");
    worker.execute(() -> {
      try {
        // This also fails after a cancel, so a cancel blocks reads until the next pick resets the
        // flag.
        if (cancelled || !session.equals(sessionId) || start < 0 || start >= songs.size()) throw new Exception("รายการนำเข้าหมดอายุ กรุณาเลือกโฟลเดอร์ใหม่");
        JSArray array = new JSArray();
        int chars = 0, count;
        // A batch holds at most 8 songs, and nextIndex is where the following call should start.
        for (count = 0; start + count < songs.size() && count < 8 && !cancelled; count++) {
          Group group = songs.get(start + count);
          JSObject item = new JSObject();
          item.put("index", start + count);
          item.put("code", group.code);
          // A failing file puts an error on just this item, and the batch goes on with the next
          // song.
          try {
            if (group.prk != null) {
              String text = read(group.prk);
              item.put("prk", text);
              chars += text.length();
            } else {
              String midi = read(group.midi), lyric = read(group.lyric), cursor = read(group.cursor);
              item.put("midi", midi);
              item.put("lyric", lyric);
              item.put("cursor", cursor);
              chars += midi.length() + lyric.length() + cursor.length();
            }
          } catch (Exception error) {
            item.put("error", error.getMessage());
          }
          array.put(item);
          // Once the Base64 text in the batch reaches 4 Mi characters, the batch ends after this
          // item. count++ makes up for the loop increment that break skips. Example: at start 10,
          // if the third item crosses the limit, count goes from 2 to 3 and nextIndex becomes 13.
          if (chars >= 4 * 1024 * 1024) {
            count++;
            break;
          }
        }
        JSObject response = new JSObject();
        response.put("songs", array);
        response.put("nextIndex", start + count);
        call.resolve(response);
      } catch (Exception error) {
        call.reject("อ่านเพลงไม่ได้: " + error.getMessage());
      }
    });
  }

  @PluginMethod
  public void readSong(PluginCall call) {
    int index = call.getInt("index", -1);
    String sessionId = call.getString("session", "");
    worker.execute(() -> {
      try {
        // Same checks as readSongs, but here any unreadable file rejects the whole call.
        if (cancelled || !session.equals(sessionId) || index < 0 || index >= songs.size())
          throw new Exception("รายการนำเข้าหมดอายุ กรุณาเลือกโฟลเดอร์ใหม่");
        Group group = songs.get(index);
        JSObject response = new JSObject();
        response.put("code", group.code);
        if (group.prk != null) {
          response.put("prk", read(group.prk));
        } else {
          response.put("midi", read(group.midi));
          response.put("lyric", read(group.lyric));
          response.put("cursor", read(group.cursor));
        }
        call.resolve(response);
      } catch (Exception error) {
        call.reject("อ่านเพลงไม่ได้: " + error.getMessage());
      }
    });
  }

  /**
   * Reads the whole document into memory and returns it as Base64 without line breaks.
   */
  private String read(Uri uri) throws Exception {
    try (InputStream input = getContext().getContentResolver().openInputStream(uri);
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      if (input == null) throw new Exception("ไม่พบไฟล์");
      byte[] buffer = new byte[16384];
      int length;
      while ((length = input.read(buffer)) != -1) {
        if (cancelled) throw new Exception("ยกเลิกแล้ว");
        // The check comes before the write, so a file of exactly 24 MiB passes and one more byte
        // is rejected.
        if (output.size() + length > MAX_BYTES) throw new Exception("ไฟล์เพลงใหญ่เกิน 24 MB");
        output.write(buffer, 0, length);
      }
      return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    // Only sets the flag. A running scan or read notices it at its next check and still answers
    // its own call.
    cancelled = true;
    call.resolve();
  }

  @PluginMethod
  public void finish(PluginCall call) {
    // Queued on the worker, so it runs after any pending scan or read. Afterward every read fails
    // the index check until a new scan.
    worker.execute(() -> {
      songs.clear();
      session = "";
      call.resolve();
    });
  }

  @Override
  protected void handleOnDestroy() {
    // The flag stops the loops, and shutdownNow drops queued tasks and interrupts the running one.
    cancelled = true;
    worker.shutdownNow();
  }

  /**
   * A folder waiting in the scan queue: its document id, its path from the root ending in a slash,
   * and its depth.
   */
  static final class Folder {
    final String id, path;
    final int depth;
    Folder(String id, String path, int depth) { this.id = id; this.path = path; this.depth = depth; }
  }

  /**
   * A song: either prk alone, or midi, lyric and cursor from one shared key.
   */
  static final class Group {
    String code;
    Uri midi, lyric, cursor, prk;
  }
}
