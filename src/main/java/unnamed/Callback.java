/*
 * Single-method interface that receives one untyped value of any kind.
 */
package unnamed;

public interface Callback {
  void handle(Object data);
}
