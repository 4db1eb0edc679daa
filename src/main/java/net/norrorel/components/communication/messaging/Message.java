package net.norrorel.components.communication.messaging;

import java.io.Serializable;

/**
 * What the peers exchange: the application's payload, an id that ties an answer to its request
 * (null for a one-way message) and a mark that the message is an answer.
 */
public class Message implements Serializable {

    /**
     * Both ends deserialize what the other wrote. Peers whose values differ refuse each other's
     * messages.
     */
    private static final long serialVersionUID = 1L;

    private Integer fId;

    /**
     * The receiving peer must have this object's class too. Otherwise reading the message fails
     * with an IOException.
     */
    private Serializable fContent;

    private boolean fAnswer;

    public Message(Serializable content) {
        fContent = content;
    }

    public Integer getId() {
        return fId;
    }

    public void setId(Integer id) {
        fId = id;
    }

    public Serializable getContent() {
        return fContent;
    }

    public boolean isAnswer() {
        return fAnswer;
    }

    public void setAnswer(boolean answer) {
        fAnswer = answer;
    }
}
