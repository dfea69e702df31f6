/*
 * Wraps a command in "sudo -n" when sudo is found on the path and otherwise returns it unchanged.
 * The sudo lookup runs once per JVM and its answer is cached.
 */
package cattura.agents.configuration.model.utilities;

import cattura.utils.io.ProcessHelper;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;

import java.util.List;

public class ProcessUtilities {
  private static final Supplier<Boolean> CAN_SUDO = Suppliers.memoize(() -> {
    try {
      return !new ProcessHelper("which").arg("sudo").call().isEmpty();
    } catch (Exception exception) {
      return false;
    }
  });
  
  public static ProcessHelper createPrivilegedProcess(ProcessHelper original) {
    if (!CAN_SUDO.get()) {
      return original;
    }
    // For example, "dmidecode -s system-uuid" becomes "sudo -n dmidecode -s system-uuid"; -n makes
    // sudo fail instead of asking for a password.
    final List<String> args = Lists.newArrayList("-n");
    args.addAll(original.commandLine());
    return new ProcessHelper("sudo").args(args.toArray(new String[0]));
  }
}
