/*
 * Checks that a Lodash template fills its interpolation tag from a map passed as the single
 * argument.
 */
package cattura.plugin.javascript;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class LodashTest {
  @Test
  void templateRendersWithLodash() {
    Lodash.Template template = new Lodash().template("Hello, <%= name %>!");
    assertEquals("Hello, Ann!", template.apply(new Object[]{Map.of("name", "Ann")}));
  }
}
