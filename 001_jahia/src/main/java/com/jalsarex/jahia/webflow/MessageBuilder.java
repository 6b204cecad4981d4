/*
 * Builds a Spring Web Flow message resolver whose text is looked up in a Jahia resource bundle
 * only when resolveMessage runs. Each chained call returns a new builder copied from the current
 * one with one field changed. A chain like code(...).args(...).source(...).error() therefore
 * leaves the starting builder untouched, so it can be reused. resolveMessage picks the bundle
 * lookup with or without arguments and wraps the text with the stored source and severity.
 */
package com.jalsarex.jahia.webflow;

import java.util.Locale;

import org.jahia.utils.i18n.Messages;
import org.springframework.binding.message.Message;
import org.springframework.binding.message.MessageResolver;
import org.springframework.binding.message.Severity;
import org.springframework.context.MessageSource;

/**
 * Simple message builder
 */
public class MessageBuilder implements MessageResolver {

    /**
     * Bundle name without its prefix; resolveMessage prepends "resources.", so the default
     * constructor gives "resources.commerce-factory".
     */
    private String resourceBundleKey;
    private Severity severity;
    /**
     * Source used for the message when source(...) is never called in the chain.
     */
    private String source = "global";
    private String code;
    private Object[] args;

    public MessageBuilder() {
        this("commerce-factory");
    }

    public MessageBuilder(String resourceBundleKey) {
        this.resourceBundleKey = resourceBundleKey;
    }

    /**
     * Copies every field by assignment, so the args array reference is shared with the original
     * builder.
     */
    private MessageBuilder(MessageBuilder messageBuilder) {
        this(messageBuilder.resourceBundleKey);
        this.severity = messageBuilder.severity;
        this.source = messageBuilder.source;
        this.code = messageBuilder.code;
        this.args = messageBuilder.args;
    }

    public MessageBuilder error() {
        MessageBuilder messageBuilder = new MessageBuilder(this);
        messageBuilder.severity = Severity.ERROR;
        return messageBuilder;
    }

    public MessageBuilder info() {
        MessageBuilder messageBuilder = new MessageBuilder(this);
        messageBuilder.severity = Severity.INFO;
        return messageBuilder;
    }

    public MessageBuilder warn() {
        MessageBuilder messageBuilder = new MessageBuilder(this);
        messageBuilder.severity = Severity.WARNING;
        return messageBuilder;
    }

    public MessageBuilder source(String source) {
        MessageBuilder messageBuilder = new MessageBuilder(this);
        messageBuilder.source = source;
        return messageBuilder;
    }

    public MessageBuilder code(String code) {
        MessageBuilder messageBuilder = new MessageBuilder(this);
        messageBuilder.code = code;
        return messageBuilder;
    }

    public MessageBuilder args(Object[] args) {
        MessageBuilder messageBuilder = new MessageBuilder(this);
        messageBuilder.args = args;
        return messageBuilder;
    }

    /**
     * Severity stays null if none of error, info or warn was called on the chain.
     */
    public Message resolveMessage(MessageSource messageSource, Locale locale) {
        String msg = null;
        if (args == null) {
            msg = Messages.get("resources." + resourceBundleKey, code, locale);
        } else {
            msg = Messages.getWithArgs("resources." + resourceBundleKey, code, locale, args);
        }
        return new Message(source, msg, severity);
    }
}
