package com.obmevan.share.processor.data_provider.parsing;

import com.obmevan.share.processor.data_provider.Element;
import org.junit.jupiter.api.Test;
import java.io.File;

public class ScratchTest {
    @Test
    public void all() throws Exception {
        ConfigSerializer s = new ConfigSerializer.Default();
        try { Element r = new com.obmevan.share.processor.data_provider.elements.Range(); r.populate(s.elementToString(r).get()); } catch (Throwable t) { t.printStackTrace(System.out); }
        for (File f : new File("src/main/java/com/obmevan/share/processor/data_provider/elements").listFiles()) {
            String n = f.getName().replace(".java", "");
            try {
                Class<?> c = Class.forName("com.obmevan.share.processor.data_provider.elements." + n);
                Element e = (Element) c.getDeclaredConstructor().newInstance();
                String a = s.elementToString(e).get().getContent();
                Element back = s.elementFromString(s.elementToString(e).get()).orElse(null);
                String b = back == null ? "EMPTY" : s.elementToString(back).get().getContent();
                System.out.println((a.equals(b) ? "OK   " : "FAIL ") + n + " " + a + (a.equals(b) ? "" : "\n     " + b));
            } catch (Throwable t) { System.out.println("ERR  " + n + " " + t); }
        }
    }
}
