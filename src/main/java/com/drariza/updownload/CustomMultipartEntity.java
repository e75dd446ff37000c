/*
 * Wraps the multipart request body so that, as the HTTP client streams it out, every write goes
 * through a counting filter that reports the running byte total to a listener. The listener runs
 * on whichever thread writes the entity, once per write call. The count it gets is cumulative and
 * includes boundaries and part headers.
 */
package com.drariza.updownload;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * MultipartEntity that reports how many bytes have been written so far.
 */
@SuppressWarnings("deprecation")
public class CustomMultipartEntity extends MultipartEntity {
	
	private final ProgressListener listener;
	
	public CustomMultipartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}
	
	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		// A fresh counter is built on each writeTo, so a repeated write starts again from zero.
		super.writeTo(new CountingOutputStream(outstream, this.listener));
	}
	
	public static interface ProgressListener {
		void transferred(long num);
	}
	
	private static class CountingOutputStream extends FilterOutputStream {
		
		private final ProgressListener listener;
		private long transferred;
		
		public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}
		
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			this.transferred += len;
			if (this.listener != null) {
				this.listener.transferred(this.transferred);
			}
		}
		
		@Override
		public void write(int b) throws IOException {
			out.write(b);
			this.transferred++;
			if (this.listener != null) {
				this.listener.transferred(this.transferred);
			}
		}
	}
}
