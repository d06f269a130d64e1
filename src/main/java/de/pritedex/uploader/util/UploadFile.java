package de.pritedex.uploader.util;

import java.io.File;
import java.util.HashMap;

/**
 * A file to upload, with the attributes that are sent as form parts beside it
 */
public class UploadFile {
    /**
     * the file on disk
     */
    private final File file;
    /**
     * custom attributes, one form part each
     */
    private final HashMap<String, String> attributes = new HashMap<String, String>();

    /**
     * init
     *
     * @param file the file to upload
     */
    public UploadFile(final File file) {
        this.file = file;
    }

    /**
     * get the file
     *
     * @return File to upload
     */
    public File getFile() {
        return file;
    }

    /**
     * get the size of the file
     *
     * @return size in bytes
     */
    public long getFileSize() {
        return file.length();
    }

    /**
     * add a custom attribute
     *
     * @param name  attribute name
     * @param value attribute value
     */
    public void addAttribute(final String name, final String value) {
        attributes.put(name, value);
    }

    /**
     * get the custom attributes
     *
     * @return HashMap with custom attributes
     */
    public HashMap<String, String> getAttributes() {
        return attributes;
    }
}
