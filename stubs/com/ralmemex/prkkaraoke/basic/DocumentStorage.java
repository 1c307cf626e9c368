/*
 * Serves document ids as paths under folder: query lists a document's children sorted by file name
 * and ignores selection and sortOrder, and openFile opens read-only whatever mode is asked for.
 */
package com.ralmemex.prkkaraoke.basic;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Stand-in for the device's document storage behind the folder picker, which Robolectric lacks: a
 * plain ContentProvider over a real folder on this machine (Robolectric cannot run a
 * DocumentsProvider's query). A document id is a path under that folder. It answers the children of
 * a document with the columns asked for (id, display name, MIME type, folders as MIME_TYPE_DIR) and
 * opens a document's bytes.
 */
public class DocumentStorage extends ContentProvider {
  public File folder;

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    String parent = DocumentsContract.getDocumentId(uri);
    File[] children = new File(folder, parent).listFiles();
    Arrays.sort(children);
    MatrixCursor cursor = new MatrixCursor(projection);
    for (File child : children) {
      cursor.newRow()
          .add(Document.COLUMN_DOCUMENT_ID, parent + "/" + child.getName())
          .add(Document.COLUMN_DISPLAY_NAME, child.getName())
          .add(Document.COLUMN_MIME_TYPE, child.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
    }
    return cursor;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(new File(folder, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(Uri uri) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
