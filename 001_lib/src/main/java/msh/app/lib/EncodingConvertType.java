package msh.app.lib;

/**
 * Charset of an inserted template: UTF-8 as the template is stored, or the charset of the message
 * part it goes into.
 */
public enum EncodingConvertType {
    ENCODING_FROM_TEMPLATE,
    ENCODING_FROM_MESSAGE
}
