package de.pritedex.uploader.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Translation class, that provides all messages of current locale
 */
public class Translation {
    /**
     * singelton instance
     */
    private static Translation instance = null;
    /**
     * souce from messages
     */
    private ResourceBundle messages;

    /**
     * init
     */
    private Translation() {
        // The bundle base name "messages" is resolved once, for the default locale at the first
        // getInstance call; later locale changes are not picked up.
        this.messages = ResourceBundle.getBundle("messages", Locale.getDefault());
    }

    /**
     * get the instance of the singelton
     *
     * @return Translation singelton
     */
    public static Translation getInstance() {
        if (instance == null) {
            instance = new Translation();
        }
        return instance;
    }


    /**
     * get message from id
     *
     * @param id message id
     * @return String with message
     */
    public String getMessage(String id) {
        // An unknown id makes getString throw MissingResourceException.
        return messages.getString(id);
    }
}
