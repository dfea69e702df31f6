/*
 * Tracks capture sessions for a PureMVC facade and derives one overall capture status from them.
 * CaptureState keeps a list of SessionState entries, newest request first, each pairing a capture
 * request with an optional session and an optional explicit state. add, update and remove change
 * that list under a lock and call refreshState. refreshState re-buckets the entries by state,
 * picks the overall entry by a fixed priority, and notifies Observable observers only when bucket
 * membership changed. Session callbacks attached to each entry re-run the refresh on status
 * updates and drop the entry when its session terminates.
 */
package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;

import com.obmevan.agents.bridge.model.MediaProcessingModule.Session;
import com.obmevan.agents.bridge.model.MediaProcessingModule.Session.STATE;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Optional;
import java.util.function.Predicate;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class CaptureStateProxy extends Proxy {

    public static final String NAME = CaptureStateProxy.class.getSimpleName();
    private final CaptureState _captureState = new CaptureState();

    public CaptureStateProxy() {
        super(NAME);
    }

    @Override
    public Object getData() {
        return _captureState;
    }

    public CaptureState getCaptureState() {
        return _captureState;
    }

    @ToString(of = {"_capturingSessions", "_processingSessions", "_pausedSessions", "_startingSessions",
            "_stoppingSessions", "_publishingSessions"})
    @EqualsAndHashCode(callSuper = false, of = {"_capturingSessions", "_processingSessions", "_pausedSessions",
            "_startingSessions", "_stoppingSessions", "_publishingSessions"})
    public static class CaptureState extends Observable {

        // Guards _allStates and the rebuilding of the bucket lists; the bucket getters and the
        // overall-state getters read without taking it.
        private final Object LOCK = new Object();
        // Orders entries by request creation time, newest first: for creation times T1 < T2,
        // compare(T1, T2) is positive, so T2 sorts ahead. Because of this order, get(0) on any
        // bucket is its most recently created request. Any entry without a request compares as -1
        // whichever side it is on.
        private static final Comparator<SessionState> STATE_SORTER = new Comparator<SessionState>() {
            @Override
            public int compare(SessionState o1, SessionState o2) {
                if (o1.getCaptureRequest() == null || o2.getCaptureRequest() == null) {
                    return -1;
                }
                return -(o1.getCaptureRequest().getCreationTime().compareTo(o2.getCaptureRequest().getCreationTime()));

            }
        };

        // Placeholder used whenever no entry falls in a bucket, so getState reports IDLE and the
        // request and session getters return null.
        private SessionState _overallState = new SessionState(STATE.IDLE, null, null);
        private final List<SessionState> _allStates = Lists.newArrayList();

        // Bucket lists start as shared empty lists and are replaced, never mutated, by
        // refreshState. A caller holding one sees a snapshot from the refresh that built it.
        private List<SessionState> _capturingSessions = Collections.EMPTY_LIST;
        private List<SessionState> _processingSessions = Collections.EMPTY_LIST;
        private List<SessionState> _pausedSessions = Collections.EMPTY_LIST;
        private List<SessionState> _startingSessions = Collections.EMPTY_LIST;
        private List<SessionState> _stoppingSessions = Collections.EMPTY_LIST;
        private List<SessionState> _publishingSessions = Collections.EMPTY_LIST;

        CaptureState() {
        }

        // With no session the entry keeps the explicit CAPTURE_STARTING state until an update
        // supplies a session or a state.
        public void add(CaptureRequest captureRequest) {
            add(captureRequest, null);
        }

        public void add(CaptureRequest captureRequest, Session session) {
            synchronized (LOCK) {
                // Removing first keeps at most one entry per request, matched by identity rather
                // than equals.
                remove(captureRequest);
                SessionState state = new SessionState(STATE.CAPTURE_STARTING, captureRequest, session);
                _allStates.add(state);
                if (session != null) {
                    // Clearing the explicit state makes SessionState.getState defer to the
                    // session's own state.
                    state.setState(null);
                    attachStateCallback(state);
                }
                Collections.sort(_allStates, STATE_SORTER);
                refreshState();
            }
        }

        public void update(CaptureRequest request, Session session) {
            synchronized (LOCK) {
                for (SessionState s : _allStates) {
                    // Requests are matched by reference, so an equal but distinct request object
                    // is treated as unknown and added as a new entry.
                    if (s.getCaptureRequest() == request) {
                        // When the session is replaced, the explicit state is dropped so the new
                        // session's state is used. The old session's callbacks stay registered,
                        // but its termination callback checks the bound session and does nothing.
                        if (s.getSession() != session) {
                            s.setSession(session);

                            s.setState(null);
                            attachStateCallback(s);
                        }
                        refreshState();
                        return;
                    }
                }
                add(request, session);
            }
        }

        // An explicit state takes priority over the session's own state. An unknown request is
        // added in sorted order without refreshing, so it appears in the buckets only after the
        // next refresh.
        public void update(CaptureRequest request, STATE state) {
            synchronized (LOCK) {
                for (SessionState s : _allStates) {
                    if (s.getCaptureRequest() == request) {
                        s.setState(state);
                        refreshState();
                        return;
                    }
                }
                SessionState s = new SessionState(state, request, null);
                _allStates.add(s);
                Collections.sort(_allStates, STATE_SORTER);
            }
        }

        public void remove(CaptureRequest c) {
            synchronized (LOCK) {
                // Iterates over a copy while removing from the live list; only the first matching
                // entry is removed. When nothing matches, no refresh runs and observers are not
                // notified.
                for (SessionState s : ImmutableList.copyOf(_allStates)) {
                    if (s.getCaptureRequest() == c) {
                        _allStates.remove(s);
                        refreshState();
                        break;
                    }
                }
            }
        }

        // These three read the entry chosen by the last refresh. In the idle case the request and
        // session are null.
        public STATE getState() {
            return _overallState.getState();
        }

        public CaptureRequest getCaptureRequest() {
            return _overallState.getCaptureRequest();
        }

        public Session getSession() {
            return _overallState.getSession();
        }

        // Returns a copy, so callers can iterate while other threads add or remove entries.
        public List<SessionState> getAllSessions() {
            return ImmutableList.copyOf(_allStates);
        }

        public List<SessionState> getCapturing() {
            return _capturingSessions;
        }

        public List<SessionState> getProcessing() {
            return _processingSessions;
        }

        public List<SessionState> getPaused() {
            return _pausedSessions;
        }

        public List<SessionState> getStarting() {
            return _startingSessions;
        }

        public List<SessionState> getStopping() {
            return _stoppingSessions;
        }

        public List<SessionState> getPublishing() {
            return _publishingSessions;
        }

        public boolean isCapturing() {
            return !_capturingSessions.isEmpty();
        }

        public boolean isProcessing() {
            return !_processingSessions.isEmpty();
        }

        public boolean isStartingCapture() {
            return !_startingSessions.isEmpty();
        }

        public boolean isPublishing() {
            return !_publishingSessions.isEmpty();
        }

        public boolean isPaused() {
            return !_pausedSessions.isEmpty();
        }

        public boolean isStoppingCapture() {
            return !_stoppingSessions.isEmpty();
        }

        // Calls getMediaPackageID on each entry's request, so every entry is expected to carry a
        // request here.
        public Optional<SessionState> getSessionStateForMediaPackageId(final String mid) {
            return findSessionState(new Predicate<SessionState>() {
                @Override
                public boolean test(SessionState t) {
                    return t.getCaptureRequest().getMediaPackageID().equals(mid);
                }
            });
        }

        public Optional<SessionState> getSessionStateForCaptureRequest(final CaptureRequest cr) {
            return findSessionState(new Predicate<SessionState>() {
                @Override
                public boolean test(SessionState t) {
                    return t.getCaptureRequest() == cr;
                }
            });
        }

        public Optional<SessionState> getSessionStateForFile(final File f) {
            return findSessionState(new Predicate<SessionState>() {
                @Override
                public boolean test(SessionState t) {
                    final Session s = t.getSession();
                    if (s == null) {
                        return false;
                    }
                    // Matches a file that is the session root or sits directly inside it. For a
                    // root of /x/rec, both /x/rec and /x/rec/a.mp4 match, but /x/rec/sub/a.mp4
                    // does not.
                    return s.getRoot().equals(f) || s.getRoot().equals(f.getParentFile());
                }
            });
        }

        // Returns the first match in newest-first order, taken from a snapshot of the entries.
        public Optional<SessionState> findSessionState(Predicate<SessionState> matcher) {
            if (matcher == null) {
                return Optional.empty();
            }
            for (SessionState s : getAllSessions()) {
                if (matcher.test(s)) {
                    return Optional.of(s);
                }
            }
            return Optional.empty();
        }

        // Status updates re-bucket the entries; termination drops this entry while it is still
        // tracked and bound to that session. Both callbacks take LOCK themselves.
        private void attachStateCallback(final SessionState s) {
            if (s.getSession() == null) {
                return;
            }
            // Keeps the session bound at attach time so the termination check can tell it apart
            // from a session set later by update.
            final Session attached = s.getSession();
            s.getSession().onStatusUpdate((newState) -> {
                refreshState();
            });
            s.getSession().onSessionTerminated(session -> {
                synchronized (LOCK) {
                    if (_allStates.contains(s) && s.getSession() == attached) {
                        remove(s.getCaptureRequest());
                    }
                }
            });
        }

        private void refreshState() {
            // The hash comes from the six bucket lists. SessionState does not override hashCode,
            // so the hash changes only when the set or order of entry objects in some bucket
            // changes. A session moving between states that share a bucket produces no
            // notification.
            final int oldHashcode = hashCode();
            synchronized (LOCK) {
                List<SessionState> pausedSessions = Lists.newArrayList();
                List<SessionState> capturingSessions = Lists.newArrayList();
                List<SessionState> stoppingSessions = Lists.newArrayList();
                List<SessionState> startingSessions = Lists.newArrayList();
                List<SessionState> processingSessions = Lists.newArrayList();
                List<SessionState> publishingSessions = Lists.newArrayList();

                for (final SessionState s : _allStates) {
                    STATE state = s.getState();
                    switch (state) {
                        case CAPTURING:
                            capturingSessions.add(s);
                            break;
                        case PAUSED:
                            pausedSessions.add(s);
                            break;
                        case CAPTURE_STARTING:
                            startingSessions.add(s);
                            break;
                        case CAPTURE_STOPPING:
                            stoppingSessions.add(s);
                            break;
                        case PROCESSING:
                            processingSessions.add(s);
                            break;
                        case PUBLISHING:
                            publishingSessions.add(s);
                            break;
                        // IDLE and any other unlisted state put the entry in no bucket, so it
                        // cannot become the overall state.
                        default:
                            // Ignore
                            break;
                    }
                }

                _pausedSessions = Collections.unmodifiableList(pausedSessions);
                _capturingSessions = Collections.unmodifiableList(capturingSessions);
                _stoppingSessions = Collections.unmodifiableList(stoppingSessions);
                _startingSessions = Collections.unmodifiableList(startingSessions);
                _processingSessions = Collections.unmodifiableList(processingSessions);
                _publishingSessions = Collections.unmodifiableList(publishingSessions);

                // Priority is paused, capturing, stopping, starting, processing, then publishing.
                // For example, with one paused and two capturing entries, the overall state is the
                // paused entry. Within a bucket, the newest request wins.
                if (isPaused()) {
                    _overallState = _pausedSessions.get(0);
                } else if (isCapturing()) {
                    _overallState = _capturingSessions.get(0);
                } else if (isStoppingCapture()) {
                    _overallState = _stoppingSessions.get(0);
                } else if (isStartingCapture()) {
                    _overallState = _startingSessions.get(0);
                } else if (isProcessing()) {
                    _overallState = _processingSessions.get(0);
                } else if (isPublishing()) {
                    _overallState = _publishingSessions.get(0);
                } else {
                    _overallState = new SessionState(STATE.IDLE, null, null);
                }

            }
            // Observers are notified outside the lock and receive the overall SessionState as the
            // argument.
            if (hashCode() != oldHashcode) {
                this.setChanged();
                this.notifyObservers(_overallState);
            }
        }
    }

    /**
     * One tracked capture: a request, an optional session and an optional explicit state that
     * overrides the session's own state.
     */
    public static class SessionState {

        private Session.STATE _state;
        private CaptureRequest _request;
        private Session _session;

        /**
         * Copies the resolved state, so a copy made from a session-backed entry holds that state
         * explicitly and no longer follows the session.
         */
        public SessionState(SessionState s) {
            this(s.getState(), s.getCaptureRequest(), s.getSession());
        }

        public SessionState(STATE state, CaptureRequest request, Session session) {
            _state = state;
            _request = request;
            _session = session;
        }

        /**
         * Package-private, so only CaptureState changes an entry after construction.
         */
        void setState(STATE state) {
            this._state = state;
        }

        void setCaptureRequest(CaptureRequest _request) {
            this._request = _request;
        }

        void setSession(Session _session) {
            this._session = _session;
        }

        /**
         * Resolution order is the explicit state, then the session's state, then null when neither
         * is set.
         */
        public STATE getState() {
            if (_state != null) {
                return _state;
            }
            if (_state == null && _session != null) {
                return _session.getState();
            }
            return null;
        }

        public CaptureRequest getCaptureRequest() {
            return _request;
        }

        public Session getSession() {
            return _session;
        }

        @Override
        public String toString() {
            // Prints the raw explicit field, which is null when the state comes from the session.
            return String.format("[SessionState request=%s session=%s state=%s]", _request, _session, _state);
        }
    }

}
