/*
 * Writes each file entry of a zip held in memory under one folder, creating parent folders as
 * needed. It fails when an entry's path leaves that folder or when no file entry is found.
 */
package com.amazon.ags.client.whispersync;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the game's files, downloaded as one zip, into the game's folder.
 */
public class GameSavePackager {
 private final File gameFolder;

 public GameSavePackager(File gameFolder) {
  this.gameFolder = gameFolder;
 }

 public void unpack(byte[] data) throws IOException {
  int files = 0;
  try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
   for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
    File file = new File(gameFolder, entry.getName());
    // The canonical paths are compared with the separator appended. Under folder game,
    // ../outside.dat resolves beside the folder and is refused, and so is a sibling path such as
    // game2/x.
    if (!file.getCanonicalPath().startsWith(gameFolder.getCanonicalPath() + File.separator)) {
     throw new IOException("Entry outside the game folder: " + entry.getName());
    }
    if (entry.isDirectory()) {
     file.mkdirs();
     continue;
    }
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
     byte[] buffer = new byte[4096];
     for (int read = zip.read(buffer); read != -1; read = zip.read(buffer)) {
      out.write(buffer, 0, read);
     }
    }
    files++;
   }
  }
  // An empty array gives no entries, so it fails here; any files already written stay.
  if (files == 0) {
   throw new IOException("No game files in the downloaded data");
  }
 }
}
