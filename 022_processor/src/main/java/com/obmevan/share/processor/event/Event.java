/*
 * Models an event with a type name, a generic body, a creation time in milliseconds and the
 * Processor it came from; Default is a plain implementation with no origin.
 */
package com.obmevan.share.processor.event;

import com.obmevan.share.processor.Processor;

public interface Event<DATA> {

    public String getType();

    public DATA getBody();

    public long getTimestampInMs();

    Processor getOrigin();


    /**
     * Implements the raw Event type, so getBody is typed as Object rather than a generic DATA.
     */
    class Default implements Event {

        private String _type;
        private Object _body;
        private long _timestamp;

        public Default(String type, Object body) {
            this._type = type;
            this._body = body;
            // The timestamp is fixed when the event is constructed, not when it is sent.
            this._timestamp = System.currentTimeMillis();
        }

        @Override
        public String getType() {
            return _type;
        }

        @Override
        public Object getBody() {
            return _body;
        }

        @Override
        public long getTimestampInMs() {
            return _timestamp;
        }

        /**
         * Only applicable to processors
         *
         * @return origin of the event
         */
        @Override
        public Processor getOrigin() {
            // Default events are not tied to any processor, so this always returns null.
            return null;
        }

        @Override
        public String toString() {
            return "Event.Default(_type=" + this.getType() + ", _body=" + this.getBody() + ", _timestamp=" + this._timestamp + ")";
        }
    }
}
