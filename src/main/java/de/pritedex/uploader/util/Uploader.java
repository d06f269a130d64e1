package de.pritedex.uploader.util;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.SwingWorker;

/**
 * Uploader class, which extends a SwingWorker to send data in the background.
 */
public class Uploader extends SwingWorker<Void, Integer> {
    /**
     * boundary string, it's a random integer
     */
    private final String boundary = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
    /**
     * tail string, that indicates, that multipart stream is finished
     */
    private final String tail = "\r\n--" + boundary + "--\r\n";
    /**
     * time variable for upload start
     */
    private volatile long startTime;
    /**
     * current sent data
     */
    private volatile long sentData;
    /**
     * The upload url
     */
    private URL url;
    /**
     * file to upload
     */
    private final UploadFile uploadFile;
    /**
     * the connection
     */
    private HttpURLConnection connection;
    /**
     * the jsession id
     */
    private final String jsessionid;

    /**
     * Uploader constructor
     *
     * @param url        The upload url
     * @param uploadFile The file to upload
     * @param jsessionid The session id sent as cookie
     * @throws Exception connection error
     */
    public Uploader(final String url, final UploadFile uploadFile, final String jsessionid) throws Exception {
        this.jsessionid = jsessionid;
        try {
            this.url = new URL(url);
            // An http URL yields a plain HttpURLConnection, so this cast throws ClassCastException
            // and the catch below opens the URL again without the cast; https URLs keep this first
            // connection.
            this.connection = (HttpsURLConnection) this.url.openConnection();
        } catch (IOException ioe) {
            System.err.println(ioe.getStackTrace());
            // The IOException is replaced by a plain Exception holding only the translated text,
            // so callers see no cause.
            throw new Exception(Translation.getInstance().getMessage("connectionError"));
        } catch (ClassCastException cce) {
            try {
                connection = (HttpURLConnection) this.url.openConnection();
            } catch (IOException ex) {
                System.err.println(ex.getStackTrace());
                throw new Exception(Translation.getInstance().getMessage("connectionError"));
            } catch (ClassCastException ex) {
                System.err.println(ex.getStackTrace());
                throw new Exception(Translation.getInstance().getMessage("connectionError"));
            }
        }
        this.uploadFile = uploadFile;
    }

    /**
     * Creates the form parts for the custom attributes
     *
     * @param attribute HashMap with custom attributes
     * @return MetaDataHeader
     */
    private String createMetaDataHeader(final HashMap<String, String> attribute) {
        // Builds one form part per attribute, in HashMap iteration order; an empty map yields an
        // empty string, and the body then starts with the file part.
        String metaDataHeader = "";

        for (String key : attribute.keySet()) {
            metaDataHeader += "--" + boundary + "\r\n";
            metaDataHeader += "Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n";
            metaDataHeader += attribute.get(key) + "\r\n";
        }

        return metaDataHeader;
    }

    /**
     * the upload method
     *
     * @return null
     */
    @Override
    protected Void doInBackground() throws Exception {
        // Sends one UploadFile as a multipart/form-data POST on the worker thread and reports
        // 0-100 through setProgress; every failure surfaces as an Exception carrying localized
        // text.
        DataOutputStream outStream = null;
        String metaData;

        try {
            //create transferData
            connection.setRequestMethod("POST");
            // Zero means no connect or read timeout, so a stalled server blocks this worker with
            // no limit.
            connection.setConnectTimeout(0);
            connection.setReadTimeout(0);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            metaData = createMetaDataHeader(uploadFile.getAttributes());
            // Quotes, spaces (as '+') and non-ASCII characters are percent-encoded, so the name
            // stays inside the quoted filename value.
            final String encodedFileName = URLEncoder.encode(uploadFile.getFile().getName(), "UTF8");
            final String fileHeader = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + encodedFileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
            // Counts header chars as bytes, which matches what goes out because writeBytes sends
            // one byte per char.
            final long contentLength = metaData.length() + fileHeader.length() + uploadFile.getFile().length();
            connection.setRequestProperty("Content-Length", String.valueOf(contentLength));

            connection.setRequestProperty("Cookie", "JSESSIONID=" + jsessionid);
            connection.setChunkedStreamingMode(0);

            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            connection.setDoOutput(true);
            // this opens a connection, then sends POST & headers.
            connection.connect();

            // Metadata parts are written before the file part, because the file part must come
            // last for the tail to close it.
            outStream = new DataOutputStream(connection.getOutputStream());
            outStream.writeBytes(metaData);
            outStream.flush();
            outStream.writeBytes(fileHeader);
            outStream.flush();
        } catch (IOException ioe) {
            System.out.println(ioe.getStackTrace());
            throw new Exception(Translation.getInstance().getMessage("connectionError"));
        }
        BufferedInputStream in = null;
        startTime = System.currentTimeMillis();
        // These are reset here so that getTimeRemaining and getTransSpeed measure only file data.
        sentData = 0;

        try {
            //send file data
            in = new BufferedInputStream(new FileInputStream(uploadFile.getFile()));

            final long fileSize = uploadFile.getFile().length();
            int result;
            byte[] bytes = new byte[10240];
            // An empty file reads -1 at once, so the progress division below never runs with a
            // zero size.
            while ((result = in.read(bytes)) != -1 &&
                    !isCancelled()) {
                //while some data has been read and its not cancelled
                sentData += 10240L;
                try {
                    outStream.write(bytes, 0, result);
                    outStream.flush();
                } catch (IOException ioe) {
                    System.err.println(ioe.getLocalizedMessage());
                    throw new Exception(Translation.getInstance().getMessage("dataSendError"));
                }
                // sentData grows by a full 10240 per read even when fewer bytes came in, so the
                // last read can pass the file size; this caps progress at 100. For example, a
                // 25000-byte file reports 40, 81, then 100.
                if (sentData > fileSize) {
                    setProgress(100);
                } else {
                    final int prog = (int) ((sentData * 100) / uploadFile.getFile().length());
                    setProgress(prog);
                }
            }
        } catch (FileNotFoundException fnfe) {
            System.out.println(fnfe.getStackTrace());
            throw new Exception(Translation.getInstance().getMessage("fileNotFoundError"));
        } catch (IOException ie) {
            System.err.println(ie.getStackTrace());
            throw new Exception(Translation.getInstance().getMessage("fileReadError"));
        } finally {
            if (in != null) {
                in.close();
            }
        }

        // A cancelled upload skips the tail and the status check, so the body is left without its
        // closing boundary.
        if (!isCancelled()) {
            try {
                outStream.flush();
                outStream.writeBytes(tail);
                // Closed before the response is read: closing it after that throws "closed".
                outStream.close();
                //transfer finished!
            } catch (IOException ioe) {
                throw new Exception(Translation.getInstance().getMessage("dataSendError"));
            }
            // Field 0 is the status line, so "HTTP/1.1 400 Bad Request" gives "400". Reading it
            // completes the request. Only 2xx codes, 200 among them, end normally.
            final String statusCode = connection.getHeaderField(0).split(" ")[1];
            System.out.println("statusCode: " + statusCode + " for " + uploadFile.getFile().getAbsolutePath());
            //error status codes are reported as exceptions, the known ones with their own text
            if (statusCode.equals("400")) {
                throw new Exception(Translation.getInstance().getMessage("wrongRequestError"));
            } else if (statusCode.equals("403")) {
                throw new Exception(Translation.getInstance().getMessage("invalidAppletError"));
            } else if (statusCode.equals("412")) {
                throw new Exception(Translation.getInstance().getMessage("fileToLarge"));
            } else if (statusCode.equals("417")) {
                throw new Exception(Translation.getInstance().getMessage("ServletUploadError"));
            } else if (statusCode.equals("500")) {
                throw new Exception(Translation.getInstance().getMessage("failedToSave"));
            } else if (!statusCode.startsWith("2")) {
                throw new Exception(Translation.getInstance().getMessage("ServletUploadError"));
            }
        }
        //close connection (a second close does nothing)
        outStream.close();

        System.out.println("all done, sending back null");

        return null;
    }

    /**
     * Returns the remaining time in the form HH:mm:ss.
     *
     * @return String with format hh:mm:ss as String
     */
    public String getTimeRemaining() {

        //get current timediff
        final long diff = System.currentTimeMillis() - this.startTime;
        final float timeNeeded;
        // Once full-buffer counting pushes sentData past the size, the estimate is clamped to
        // zero.
        if (uploadFile.getFileSize() - sentData < 0) {
            timeNeeded = 0.0f;
        } else {
            // Extrapolates the rate so far. With 750000 bytes left and 5000 ms spent on 250000
            // bytes, this gives 15 s.
            timeNeeded = (float) (uploadFile.getFileSize() - sentData) * diff / sentData / 1000.0f;
        }

        final int intTimeNeeded = (int) timeNeeded;

        // Splits the whole seconds, so 3725 becomes 01:02:05.
        final int hours = intTimeNeeded / 60 / 60;
        final int mins = intTimeNeeded / 60 - hours * 60;
        final int secs = intTimeNeeded - hours * 60 * 60 - (mins * 60);
        return String.format("%02d:%02d:%02d", hours, mins, secs);

    }

    /**
     * returns current transfer speed in the corresponding dimension
     *
     * @return String with uploadsped B, KB, MB or GB
     */
    public String getTransSpeed() {
        final String[] valKeys = {"B", "KB", "MB", "GB"};
        int currIndex = 0;

        float transSpeed = sentData;
        // whole seconds elapsed
        float duration = (System.currentTimeMillis() - this.startTime) / 1000;
        // The integer division runs before the float conversion, so 1999 ms counts as 1 s;
        // anything under a second is raised to 1 to avoid dividing by zero.
        if (duration < 1) {
            duration = 1;
        }

        transSpeed /= duration;

        // Scales in steps of 1000 and stops at GB, so 1250000 B/s becomes "1.25 MB/s".
        while (transSpeed > 1000 &&
                currIndex < 3) {
            currIndex++;
            transSpeed /= 1000;
        }
        return String.format("%.2f %s/s", transSpeed, valKeys[currIndex]);
    }
}
