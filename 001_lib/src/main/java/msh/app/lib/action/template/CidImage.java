package msh.app.lib.action.template;

/**
 * An image of a template sent as an inline part and referenced from the HTML as
 * {@code cid:<cid>}.
 */
public record CidImage(byte[] data, String mimeType, String cid) {
}
