package cattura.utils.io;

import cattura.utils.os.OSSystemState;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import jodd.io.FileNameUtil;

/**
 * Helper class for spawning/managing child processes
 */
public class ProcessHelper implements Cloneable, Runnable, Callable<String> {

    /**
     * run and callUnchecked lock on this one monitor. callUnchecked calls run while already
     * holding it, which works because Java monitors are reentrant.
     */
    private final Object LOCK = new Object();

    /**
     * The main command being run
     */
    private String _command;

    /**
     * The interpreter the main command is run with (some commands have shebangs, e.g. #!/usr/bin/env python)
     */
    private List<String> _interpreter;

    /**
     * The command line arguments passed to the main command
     */
    private List<String> _args = Lists.newArrayList();

    /**
     * The most recently started process, null if never started
     */
    private Process _process;

    /**
     * The directory to run the command in, null means default directory
     */
    private File _directory;

    /**
     * Callbacks to notify when the process starts
     */
    private Set<Consumer<Process>> _startCallbacks = Sets.newCopyOnWriteArraySet();

    /**
     * Callbacks to notify when the process dies
     */
    private Set<Consumer<Process>> _deathCallbacks = Sets.newCopyOnWriteArraySet();

    /**
     * Callbacks to notify when the process prints a line to the console
     */
    private Set<Consumer<String>> _inputCallbacks = Sets.newCopyOnWriteArraySet();

    /**
     * Callbacks to notify when the process prints a line to the error console
     */
    private Set<Consumer<String>> _errorCallbacks = Sets.newCopyOnWriteArraySet();

    /**
     * The environment to run the process in
     */
    private Map<String, String> _environment = Maps.newLinkedHashMap(System.getenv());

    public ProcessHelper(String command) {
        _command = command;
    }

    public ProcessHelper(File command) {
        this(command.getAbsolutePath());

        // Read the shebang for the command file to see if it has a defined interpreter
        _interpreter = getInterpreterForFile(command).orElse(null);
    }

    /**
     * Set the command line arguments for the main command to run
     */
    public ProcessHelper args(String... args) {
        _args = Lists.newArrayList(args);
        return this;
    }

    public ProcessHelper arg(String arg) {
        _args.add(arg);
        return this;
    }

    public ProcessHelper env(String key, String value) {
        _environment.put(key, value);
        return this;
    }

    /**
     * Replaces the whole environment, including the inherited copy of System.getenv().
     */
    public ProcessHelper env(Map<String, String> env) {
        _environment.clear();
        _environment.putAll(env);
        return this;
    }

    public ProcessHelper onStart(Consumer<Process> callback) {
        _startCallbacks.add(callback);
        return this;
    }

    public ProcessHelper onDeath(Consumer<Process> callback) {
        _deathCallbacks.add(callback);
        return this;
    }

    public ProcessHelper onInputLine(Consumer<String> callback) {
        _inputCallbacks.add(callback);
        return this;
    }

    public ProcessHelper onErrorLine(Consumer<String> callback) {
        _errorCallbacks.add(callback);
        return this;
    }

    public ProcessHelper signal(String signal) {
        // Does nothing if no process has been started yet.
        ProcessHelper.sendSignalToProcess(signal, _process);
        return this;
    }

    public ProcessHelper directory(File directory) {
        _directory = directory;
        return this;
    }

    /**
     * Kill the running process (if running)
     */
    public ProcessHelper destroy() {
        if (_process != null) {
            _process.destroy();
        }
        return this;
    }

    public String command() {
        return _command;
    }

    public List<String> interpreter() {
        return _interpreter != null ? ImmutableList.copyOf(_interpreter) : null;
    }

    public List<String> args() {
        return ImmutableList.copyOf(_args);
    }

    public Map<String, String> env() {
        // Returns the live map. Changes to it affect the next run.
        return _environment;
    }

    public Process process() {
        return _process;
    }

    public File directory() {
        return _directory;
    }

    public int pid() {
        return getPIDOfProcess(_process);
    }

    /**
     * Get the underlying command line that will be executed
     */
    public List<String> commandLine() {
        ImmutableList.Builder<String> command = ImmutableList.builder();

        if (_interpreter != null) {
            command.addAll(_interpreter);
        }

        command.add(_command);
        command.addAll(_args);

        return command.build();
    }

    @Override
    public ProcessHelper clone() {
        ProcessHelper clone = new ProcessHelper(_command);
        clone._interpreter = _interpreter;
        clone._args = Lists.newArrayList(_args);
        clone._environment = Maps.newLinkedHashMap(_environment);
        clone._startCallbacks = Sets.newCopyOnWriteArraySet(_startCallbacks);
        clone._deathCallbacks = Sets.newCopyOnWriteArraySet(_deathCallbacks);
        clone._inputCallbacks = Sets.newCopyOnWriteArraySet(_inputCallbacks);
        clone._errorCallbacks = Sets.newCopyOnWriteArraySet(_errorCallbacks);
        clone._directory = _directory;
        return clone;
    }

    /**
     * Clones this process runner and applies the specified command line arguments to it
     */
    public ProcessHelper clone(String... args) {
        ProcessHelper clone = this.clone();
        for (String arg: args) {
            clone.arg(arg);
        }
        return clone;
    }

    /**
     * Clones this process runner, then executes it with the specified command line arguments
     */
    public void run(String... args) {
        // Runs a clone, so this instance's process() stays unchanged.
        this.clone(args).run();
    }

    /**
     * Clones this process runner, executes it and returns its output.
     */
    public String call(String... args) throws Exception {
        return this.clone(args).call();
    }

    /**
     * Clones this process runner, and runs it with the specified command line arguments and returns its output.
     * If the command fails, throws a ProcessHelper.WrappedException which contains the original exception as its cause.
     */
    public String callUnchecked(String... args) {
        return this.clone(args).callUnchecked();
    }

    @Override
    public void run() {
        synchronized (LOCK) {
            try {
                ProcessBuilder builder = new ProcessBuilder(commandLine());

                // With no line callbacks, the child's output goes straight to this JVM's console.
                // Otherwise it is piped and read by readFrom. This must be set before start().
                if (_inputCallbacks.isEmpty()) {
                    builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
                }

                if (_errorCallbacks.isEmpty()) {
                    builder.redirectError(ProcessBuilder.Redirect.INHERIT);
                }

                if (_directory != null) {
                    builder.directory(_directory);
                }

                // Replace the environment of the underlying process with the configured one
                builder.environment().clear();
                builder.environment().putAll(_environment);

                _process = builder.start();

                // Start callbacks run before the readers start. Output printed in the meantime
                // waits in the pipe.
                _startCallbacks.forEach(callback -> callback.accept(_process));

                ListenableFuture<Boolean> inputEof;
                if (!_inputCallbacks.isEmpty()) {
                    inputEof = readInput();
                } else {
                    inputEof = Futures.immediateFuture(true);
                }

                ListenableFuture<Boolean> errorEof;
                if (!_errorCallbacks.isEmpty()) {
                    errorEof = readError();
                } else {
                    errorEof = Futures.immediateFuture(true);
                }

                // The exit status is never examined, so a nonzero exit does not throw.
                _process.waitFor();

                try {
                    // Waits for both readers to reach end of stream, so every line is delivered
                    // before the death callbacks run.
                    inputEof.get();
                    errorEof.get();
                } catch (Exception ex) {
                    throw new WrappedException(ex instanceof ExecutionException ? ex.getCause() : ex);
                } finally {
                    // Death callbacks run even if a reader failed.
                    _deathCallbacks.forEach(callback -> callback.accept(_process));
                }
            } catch (Exception ex) {
                throw ex instanceof WrappedException ? (WrappedException) ex : new WrappedException(ex);
            } finally {
                // All callbacks are one-shot. They are dropped after every run, whether it
                // succeeded or failed, so they must be registered again before the next run.
                _deathCallbacks.clear();
                _errorCallbacks.clear();
                _inputCallbacks.clear();
                _startCallbacks.clear();
            }
        }
    }

    @Override
    public String call() throws Exception {
        try {
            return callUnchecked();
        } catch (WrappedException wrapped) {
            // Rethrows the wrapped cause when it is an Exception. Otherwise the wrapper itself is
            // thrown.
            throw wrapped.getCause() instanceof Exception ? (Exception) wrapped.getCause() : wrapped;
        }
    }

    public String callUnchecked() {
        synchronized (LOCK) {
            StringBuilder input = new StringBuilder();
            // Each line gets a newline. The final trim removes the last one together with any
            // leading or trailing whitespace in the output.
            Consumer<String> inputReader = line -> input.append(line).append("\n");

            // Registered just before run because run clears all callbacks when it ends.
            onInputLine(inputReader);
            run();
            _inputCallbacks.remove(inputReader);

            return input.toString().trim();
        }
    }

    private ListenableFuture<Boolean> readInput() {
        return readFrom(_process.getInputStream(), _inputCallbacks, _command);
    }

    private ListenableFuture<Boolean> readError() {
        return readFrom(_process.getErrorStream(), _errorCallbacks, _command);
    }


    /**
     * Determine the interpreter to run a particular file with based on the shebang in the first line.
     */
    public static Optional<List<String>> getInterpreterForFile(File file) {
        if (!file.exists()) {
            throw new RuntimeException(new FileNotFoundException(file.getAbsolutePath()));
        }

        // Jar files always run with "java -jar", without looking at their contents.
        if (FileNameUtil.getExtension(file.getAbsolutePath()).equalsIgnoreCase("jar")) {
            return Optional.of(Arrays.asList("java", "-jar"));
        }

        BufferedReader in = null;

        try {
            in = new BufferedReader(new FileReader(file));
            String prelude = in.readLine();

            if (prelude != null) {
                // Recognised prefixes are "#!", "//#!" and "'#!". For example, "#!/usr/bin/env
                // python" gives ["/usr/bin/env", "python"].
                for (String bang : Arrays.asList("#!", "//#!", "'#!")) {
                    if (prelude.startsWith(bang)) {
                        return Optional.of(smartStringSplit(prelude.substring(bang.length()).trim()));
                    }
                }
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Separate a string into words by space, but don't separate words within quotes into multiple elements.
     */
    private static List<String> smartStringSplit(String string) {
        try {
            StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(string));
            tokenizer.resetSyntax();
            // Space and control characters separate words, and printable ASCII forms words. The
            // quote characters are set afterwards, so they override the word range. Example: env
            // "a b" c gives [env, a b, c].
            tokenizer.whitespaceChars(0, ' ');
            tokenizer.wordChars(33, 126);
            tokenizer.wordChars(0xA0, 0xFF);
            tokenizer.quoteChar('"');
            tokenizer.quoteChar('\'');
            List<String> strings = Lists.newArrayList();
            while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
                strings.add(tokenizer.sval);
            }
            return ImmutableList.copyOf(strings);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Send a signal to the OS PID. Currently UNIX only.
     */
    public static void sendSignalToProcessID(String signal, int pid) {
        // Sends the signal through the kill command, so "TERM" becomes "kill -TERM <pid>". On
        // Windows nothing is sent.
        if (OSSystemState.isMac() || OSSystemState.isUnix()) {
            ProcessHelper kill = new ProcessHelper("kill");
            kill.run("-" + signal, String.valueOf(pid));
        } else if (OSSystemState.isWindows()) {
        }
    }

    /**
     * Send a signal to the underlying process PID. Currently UNIX only.
     */
    public static void sendSignalToProcess(String signal, Process process) {
        if (process == null) { return; }
        sendSignalToProcessID(signal, ProcessHelper.getPIDOfProcess(process));
    }

    /**
     * Get the PID of a process. Currently UNIX only.
     */
    public static int getPIDOfProcess(Process process) {
        if (process == null) { return -1; }
        return (int) process.pid();
    }

    /**
     * Non-blocking routine that reads characters on the background and passes them to callbacks.
     * Returns a future which resolves to true if read operation reached end of stream.
     */
    public static ListenableFuture<Boolean> readFrom(InputStream inputStream, Set<Consumer<String>> callbacks, String command) {
        // Each stream gets its own single-thread executor, named after the command. It shuts
        // itself down once reading ends.
        ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("Reader for " + command).build()));
        return executor.submit(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
                // This operation must be BLOCKING since the thread running it will be shutdown once this callback exits
                try { // Need this in case the stream the reader is reading from closes before the reader is done reading.
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        // Callbacks are read from the copy-on-write set for each line. Adding or
                        // removing callbacks during a run does not disturb the current iteration.
                        for (Consumer<String> callback : callbacks) {
                            callback.accept(line);
                        }
                    }
                } catch (IOException exception) {
                    // A closed stream counts as a normal end, so the future still resolves to
                    // true. Any other IOException fails the future.
                    if (!exception.getMessage().toLowerCase().contains("stream closed")) { throw exception; }
                }
                return true;
            } finally {
                executor.shutdown();
            }
        });
    }

    /**
     * Wraps an exception that occurred when trying to launch or run a process.
     */
    public static final class WrappedException extends RuntimeException {
        public WrappedException(Throwable cause) {
            super(cause);
        }
    }
}
