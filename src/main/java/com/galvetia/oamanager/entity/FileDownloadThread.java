/*
 * Downloads one fixed-size byte block of a URL with an HTTP Range request and writes it at the
 * same offset of a local file, so several of these threads can fill one file in parallel. Other
 * threads poll getDownloadLength and isCompleted to follow progress, and only this thread writes
 * those fields.
 */
package com.galvetia.oamanager.entity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

/**
 * 多线程下载中的一个线程:下载第 threadId 块(从1开始),写到文件的对应位置
 */
public class FileDownloadThread extends Thread {

	private URL downloadUrl;
	private File file;
	private int blockSize;
	private int threadId;
	private volatile int downloadLength;// 已下载的字节数
	private volatile boolean isCompleted;// 结束(出错也算结束)

	public FileDownloadThread(URL downloadUrl, File file, int blockSize, int threadId) {
		this.downloadUrl = downloadUrl;
		this.file = file;
		this.blockSize = blockSize;
		this.threadId = threadId;
	}

	@Override
	public void run() {
		BufferedInputStream bis = null;
		RandomAccessFile raf = null;
		try {
			// Blocks are numbered from 1. With blockSize 1000 and threadId 2, the request asks for
			// bytes 1000–1999 and writing starts at offset 1000.
			int startPos = blockSize * (threadId - 1);
			int endPos = blockSize * threadId - 1;
			URLConnection conn = downloadUrl.openConnection();
			conn.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
			bis = new BufferedInputStream(conn.getInputStream());
			// Each thread opens its own RandomAccessFile and seeks to its block, so writes from
			// different threads land in separate ranges.
			raf = new RandomAccessFile(file, "rw");
			raf.seek(startPos);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = bis.read(buffer, 0, buffer.length)) != -1) {
				raf.write(buffer, 0, len);
				downloadLength += len;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
				if (raf != null) {
					raf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			isCompleted = true;
		}
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public int getDownloadLength() {
		return downloadLength;
	}

}
