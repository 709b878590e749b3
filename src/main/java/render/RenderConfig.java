/*
 * An empty render configuration type with no fields or methods.
 */
package render;

public class RenderConfig {
}
