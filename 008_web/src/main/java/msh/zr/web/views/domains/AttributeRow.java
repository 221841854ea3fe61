/*
 * Holds one attribute as a name and its string value.
 */
package msh.zr.web.views.domains;

record AttributeRow(String name, String value) {
}
