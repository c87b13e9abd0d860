/*
 * Checked exception that carries either no message or a given one.
 */
package com.jalbenia.im.chat.error;

public class ChatException extends Exception{

    public ChatException(){
        super();
    }

    public ChatException(String message){
        super(message);
    }
}
