/*
 * Downloads one byte range over GET and collects the body into a byte array. The result is
 * reported through a ResponseData that is kept for getResponse and posted to the handler only when
 * one is set. The constructor validates the range. execute lets the base class open the
 * connection, adds a Range header, reads the stream to its end and disconnects. The reported codes
 * are 1 for success, -1 for a read failure and -4 when the connection is missing or cannot
 * connect.
 */
package com.weldarix.osa.prm.core.http;

import android.os.Message;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.ResponseData;
import com.weldarix.osa.prm.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.IOException;

import org.apache.http.util.ByteArrayBuffer;

public final class DownloadRequest extends HttpRequest {
    private int rangeStart = 0;
    private int rangeLength = 0;
    private int contentLength = 0;
    private Object userData;
    private ResponseData response;

    /**
     * A blank url, a length of zero or less, or a negative start throws an exception, which
     * sneakyThrow rethrows without a checked declaration. The handler is cleared here, so messages
     * are posted only if it is assigned later.
     */
    public DownloadRequest(String url, int rangeStart, int rangeLength, Object userData) {
        try {
            super.contentType = "application/octet-stream";
            this.userData = userData;
            if (StringUtils.isNotBlank(url) && rangeLength > 0 && rangeStart >= 0) {
                this.rangeStart = rangeStart;
                super.method = "GET";
                this.rangeLength = rangeLength;
                super.url = url;
                super.handler = null;
                return;
            }
            throw new Exception("Args error");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void notifyResult(int what, byte[] data) {
        this.response = new ResponseData();
        ResponseData responseData = this.response;
        responseData.data = data;
        // length holds the requested start offset, not a byte count; the number of bytes received
        // is data.length.
        responseData.length = this.rangeStart;
        responseData.extra = this.userData;
        // flags carries the content length here: the total from
        // Content-Range, -1 if that header is missing, or the raw header length if the failure
        // came before parsing.
        responseData.flags = this.contentLength;
        if (super.handler != null) {
            Message message = new Message();
            message.what = what;
            message.obj = this.response;
            super.handler.sendMessage(message);
        }
    }

    public final ResponseData getResponse() {
        return this.response;
    }

    @Override
    public final void execute() {
        super.execute();
        if (super.connection == null) {
            Logger.logInfo("httpUrlConn is null URL error url:" + super.url);
            notifyResult(-4, null);
            return;
        }
        // The end of the range is inclusive: a start of 100 and a length of 50 send
        // "bytes=100-149".
        super.connection.setRequestProperty("RANGE", "bytes=" + this.rangeStart + "-" + ((this.rangeLength + this.rangeStart) - 1));
        try {
            super.connection.connect();
            try {
                this.contentLength = super.connection.getContentLength();
                // The buffer starts at Content-Length when that value is positive and fits the
                // range, and at the range length otherwise. With a range length of 4096, a
                // reported length of 1000 gives 1000, and a reported length of -1 gives 4096.
                // ByteArrayBuffer grows on append if more bytes arrive.
                int capacity = (this.contentLength > 0 && this.contentLength <= this.rangeLength) ? this.contentLength : this.rangeLength;
                ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(capacity);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(super.connection.getInputStream());
                byte[] chunk = new byte[capacity];
                String contentRange = super.connection.getHeaderField("Content-Range");
                // The total size follows the last '/' of Content-Range
                int slashIndex = contentRange != null ? contentRange.lastIndexOf('/') : -1;
                if (slashIndex >= 0) {
                    // For "bytes 100-149/5000" the reported total is 5000, which replaces the
                    // Content-Length read above.
                    this.contentLength = Integer.parseInt(contentRange.substring(slashIndex + 1), 10);
                } else {
                    this.contentLength = -1;
                }
                while (true) {
                    int read = bufferedInputStream.read(chunk, 0, chunk.length);
                    if (read == -1) {
                        break;
                    }
                    byteArrayBuffer.append(chunk, 0, read);
                }
                bufferedInputStream.close();
                // toByteArray() copies only the bytes actually read, not the whole backing array.
                notifyResult(1, byteArrayBuffer.toByteArray());
            } catch (IOException e) {
                Logger.logExceptionTagged("DownloadRequest.GetPostBody", e.getMessage().toString());
                notifyResult(-1, null);
            } finally {
                // Runs after both success and a read failure, so the connection is released and
                // cannot be read a second time.
                if (super.connection != null) {
                    super.connection.disconnect();
                    super.connection = null;
                }
            }
        } catch (IOException e) {
            // A connect failure reports the same -4 code as a connection that was never opened.
            Logger.logExceptionTagged("_httpUrlConn.connect error", e.getMessage().toString());
            notifyResult(-4, null);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
