/*
 * SwingWorker that sends one file as a multipart/form-data POST: the attribute fields first, then
 * the file part, then the closing boundary. The constructor only opens the connection object.
 * doInBackground sets the headers, connects, streams the file in 1024-byte reads while reporting
 * progress, then reads and prints the response. A cancel stops the read loop between reads and
 * disconnects without finishing the request. Exceptions are not caught here, so callers see them
 * through get().
 */
package dev.marcus.magma.uploader;

import de.pritedex.uploader.util.UploadFile;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;

import javax.swing.SwingWorker;

public class Uploader extends SwingWorker<Void, Integer> {

    private URL url;

    private UploadFile uploadFile;

    private HttpURLConnection connection;

    /**
     * A random nonnegative number used as the multipart boundary; each part starts with "--" plus
     * this value.
     */
    private final String boundary = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
    /**
     * The leading CRLF ends the file data, and the trailing "--" marks the final boundary.
     */
    private final String tail = "\r\n--" + boundary +  "--\r\n";

    /**
     * openConnection creates the connection object without contacting the server; a malformed URL
     * throws here.
     */
    public Uploader(final String url, final UploadFile uploadFile) throws IOException {
        this.url = new URL(url);
        this.connection = (HttpURLConnection) this.url.openConnection();
        this.uploadFile = uploadFile;
    }

    /**
     * Builds one form part per attribute, in the map's iteration order. Each value ends with CRLF
     * so the next boundary starts on its own line; an empty map yields an empty string.
     */
    private String createMetaDataHeader(final HashMap<String, String> attribute) {
        String metaDataHeader = "";


        for(String key : attribute.keySet()){
            metaDataHeader += "--" + boundary + "\r\n";
            metaDataHeader += "Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n";
            metaDataHeader += attribute.get(key) + "\r\n";
        }

        return metaDataHeader;
    }

    @Override
    protected Void doInBackground() throws Exception {
        this.connection.setRequestMethod("POST");

        this.connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary);

        String metaData = this.createMetaDataHeader(this.uploadFile.getAttributes());

        String fileHeader = "--" + boundary + "\r\n" +
                            "Content-Disposition: form-data; name=\"file\"; filename=\"" + this.uploadFile.getFile().getName() + "\"\r\n" +
                            "Content-Type: application/octet-stream\r\n\r\n";


        // The headers go out as UTF-8, so their lengths count UTF-8 bytes.
        long contentLength = metaData.getBytes("UTF-8").length + fileHeader.getBytes("UTF-8").length + this.uploadFile.getFile().length();

        this.connection.setRequestProperty("Content-Length", String.valueOf(contentLength));

        this.connection.setChunkedStreamingMode(0);

        this.connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary);

        this.connection.setDoOutput(true);

        // this opens a connection, then sends POST & headers.
        this.connection.connect();
        // Both headers are written as UTF-8 bytes, which matches how their lengths were counted
        // above.
        DataOutputStream dos = new DataOutputStream(this.connection.getOutputStream());

        dos.write(metaData.getBytes("UTF-8"));
        dos.flush();
        dos.write(fileHeader.getBytes("UTF-8"));
        dos.flush();

        //File Upload
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(this.uploadFile.getFile()));
        int bufferSize = 1024;
        long chunks = 0;
        long fileSize = this.uploadFile.getFile().length();
        int result;


        byte[] buffer = new byte[bufferSize];
        // read file and write it into form...
        try {
            // Progress counts whole buffers. For a 2500-byte file the reads give 1024*100/2500 =
            // 40, then 81; then 3072 exceeds 2500, giving 100. An empty file ends the loop at
            // once, so the division is never reached.
            while ((result = in.read(buffer)) != -1 && !this.isCancelled()){
                chunks++;
                dos.write(buffer, 0, result);
                dos.flush();
                if(chunks * bufferSize > fileSize){
                    this.setProgress(100);
                } else {
                    int prog = (int) ((chunks * bufferSize * 100) / this.uploadFile.getFile().length());
                    this.setProgress(prog);
                }
            }
        } finally {
            // The file is closed even when a write throws.
            in.close();
        }
        // On cancel the tail is not written and the response is not read; disconnect closes the
        // unfinished request. Otherwise getInputStream completes the request and the response
        // body is only printed.
        if(!this.isCancelled()){
            dos.flush();

            dos.writeBytes(this.tail);

            //read and print the server response
            BufferedReader br = new BufferedReader(new InputStreamReader(this.connection.getInputStream()));
            String line = "";
            String res = "";
            while ((line = br.readLine()) != null) {
                res += line + "\n";
            }
            br.close();
            System.out.println(res);
        } else {
            this.connection.disconnect();
            System.out.println("Upload canceled");
        }

        return null;
    }
}
