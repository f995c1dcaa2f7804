package com.drararix.commons.mq.cons;

/**
 * Role of a message record: written by the sender or by the consumer.
 */
public enum MsgTypeEnum {
    SEND("send"),
    CONSUME("consume");

    private final String name;

    MsgTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
