/*
 * Collects an upload of known size in a temporary cache file, accepting chunks strictly in offset
 * order. append either extends the file at the current position or compares a chunk lying wholly
 * before it with the bytes already stored, so a resent chunk succeeds without rewriting. ready
 * releases the file only once every byte has arrived. close marks the buffer closed and deletes
 * the file.
 */
package com.galvavia.post.shell;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/** 上传分段按偏移顺序追加到缓存文件；已写入的分段可原样重复提交。 */
final class HttpUploadBuffer implements AutoCloseable {
  static final long MAX = 100L * 1024 * 1024;

  final File file;
  final long total;
  private long position;
  private boolean closed;

  HttpUploadBuffer(File cacheDir, long size) throws IOException {
    if (size <= 0 || size > MAX) throw new IOException("素材必须在 100 MB 以内");
    if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
      throw new IOException("无法准备上传缓存");
    }
    // Keeps 8 MiB of headroom beyond the upload itself. For example, a 100 MiB upload needs 108
    // MiB free.
    if (cacheDir.getUsableSpace() < size + (8L * 1024 * 1024)) {
      throw new IOException("手机可用空间不足，请清理后重试");
    }
    total = size;
    file = File.createTempFile("material-", ".part", cacheDir);
  }

  synchronized long append(long offset, byte[] data) throws IOException {
    if (closed) throw new IOException("上传已中断，请重新选择素材");
    if (data.length == 0
        || data.length > 1024 * 1024
        || offset < 0
        || offset + data.length > total) {
      throw new IOException("上传分段无效");
    }
    try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
      // A chunk that straddles the current position is refused rather than being partly compared
      // and partly written.
      if (offset < position) {
        if (offset + data.length > position) throw new IOException("上传进度不一致");
        byte[] existing = new byte[data.length];
        raf.seek(offset);
        raf.readFully(existing);
        if (!Arrays.equals(existing, data)) throw new IOException("上传分段已变化");
        // The position is returned unchanged so the caller learns where to resume.
        return position;
      }
      if (offset != position) throw new IOException("上传进度不一致");
      raf.seek(position);
      raf.write(data);
      position += data.length;
      return position;
    }
  }

  synchronized File ready() throws IOException {
    // The file length is checked as well as the counter, so a file changed on disk is not handed
    // out.
    if (closed || position != total || file.length() != total) {
      throw new IOException("素材尚未完整读取，请重新选择");
    }
    return file;
  }

  @Override
  public synchronized void close() {
    closed = true;
    file.delete();
  }
}
