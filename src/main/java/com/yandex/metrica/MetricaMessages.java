package com.yandex.metrica;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds no state of its own and only groups the message classes. Header is at the top level and
 * every other type is nested under SessionMessage, so a reference such as
 * SessionMessage.EventEntry.NetworkInfo.Connection follows that nesting.
 */
public final class MetricaMessages {

    /**
     * Root message: field 1 is a Header, field 3 repeats EventEntry and field 5 is a ClientInfo.
     * It counts as initialized only when a Header is present and passes its own check and every
     * entry passes its check. ClientInfo is never checked here, and its own check would pass for
     * any instance anyway.
     */
    public static final class SessionMessage extends ProtoMessage {
        private static final long serialVersionUID = 0L;
        /**
         * Single entry point for decoding a SessionMessage; it only forwards to the private
         * parsing constructor. The builder's mergeFromStream calls it directly, so a parse error
         * reaches the builder with the unfinished message attached.
         */
        public static MessageParser<SessionMessage> PARSER = new AbstractMessageParser() {
            @Override
            public Object parsePartialFrom(ProtoInput input, ProtoExtensions extensionRegistry)
                    throws ProtoParseException {
                return new SessionMessage(input, extensionRegistry);
            }
        };
        /**
         * Built through the no-init constructor, so its fields stay null until the static block
         * below fills them. The builders' mergeFrom methods compare against this exact object by
         * reference and return at once when handed it.
         */
        private static final SessionMessage DEFAULT_INSTANCE = new SessionMessage((byte) 0);
        /**
         * Tri-state cache for isInitialized: -1 means not yet computed, 0 means false and 1 means
         * true. The cache stays valid because no shown method changes a message's fields after it
         * is built.
         */
        private byte memoizedIsInitialized = -1;
        /**
         * Cached result of getSerializedSize. The value -1 means not yet computed; a real size is
         * never negative, so it cannot clash with a stored value.
         */
        private int memoizedSerializedSize = -1;
        private Header header_;
        /**
         * Presence bits of the message: 0x1 means header_ was set and 0x2 means clientInfo_ was
         * set. The builder numbers clientInfo as 0x4, and buildPartial translates between the two
         * layouts.
         */
        private int bitField0_;
        private List<EventEntry> eventEntries_;
        private ClientInfo clientInfo_;

        static {
            // Runs after DEFAULT_INSTANCE is assigned, so the shared default instance returns
            // default sub-messages and an empty list from its getters instead of null.
            DEFAULT_INSTANCE.initFields();
        }

        /**
         * Used only by buildPartial, which then assigns every field directly, so initFields is not
         * called here.
         */
        private SessionMessage() {
            super((byte) 0);
        }

        /**
         * Used only for DEFAULT_INSTANCE; it leaves every field null until the static block runs
         * initFields.
         */
        private SessionMessage(byte noInit) {}

        public static SessionMessage getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Reads fields until tag 0, or until parseUnknownField reports an end. A tag is the field
         * number times eight plus the wire type, so 10 is field 1, 26 is field 3 and 42 is field
         * 5, all with wire type 2, which is length-delimited.
         */
        private SessionMessage(ProtoInput inputStream,
                               ProtoExtensions extensionRegistry) throws ProtoParseException {
            // Sets defaults first, so any field missing from the input reads back as a default
            // message or an empty list rather than null.
            initFields();
            // Local flag that is never stored in the message. Bit 0x2 records that this parse has
            // already replaced the shared empty list with its own ArrayList.
            int mutable_bitField0_ = 0;
            try {
                boolean done = false;
                while (!done) {
                    int tag = inputStream.readTag();
                    switch (tag) {
                        // Field numbers start at 1, so a tag of 0 is never a real field and is
                        // taken as the end of the message.
                        case 0:
                            done = true;
                            break;
                        case 10: {
                            Header.HeaderBuilder subBuilder = null;
                            // When field 1 occurs twice, the second copy is merged into the first
                            // instead of replacing it. If the first gave timestamp 5 and the
                            // second gives only a timezone offset, the result keeps timestamp 5
                            // and takes the new offset.
                            if ((bitField0_ & 0x00000001) == 0x00000001) {
                                subBuilder = header_.toBuilder();
                            }
                            header_ = inputStream.readMessage(Header.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(header_);
                                header_ = subBuilder.buildPartial();
                            }
                            // The bit is set only after the read succeeds. If readMessage throws
                            // on a first occurrence, hasHeader stays false on the unfinished
                            // message.
                            bitField0_ |= 0x00000001;
                            break;
                        }
                        case 26: {
                            // The first entry swaps Collections.emptyList, which rejects add, for
                            // a fresh ArrayList, and later entries reuse that list. Three
                            // occurrences of tag 26 give a list of three entries in input order.
                            if ((mutable_bitField0_ & 0x00000002) != 0x00000002) {
                                eventEntries_ = new ArrayList<>();
                                mutable_bitField0_ |= 0x00000002;
                            }
                            eventEntries_.add(inputStream.readMessage(EventEntry.PARSER, extensionRegistry));
                            break;
                        }
                        case 42: {
                            ClientInfo.ClientInfoBuilder subBuilder = null;
                            if ((bitField0_ & 0x00000002) == 0x00000002) {
                                subBuilder = clientInfo_.toBuilder();
                            }
                            clientInfo_ = inputStream.readMessage(ClientInfo.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(clientInfo_);
                                clientInfo_ = subBuilder.buildPartial();
                            }
                            // Follows the same merge-on-repeat rule as the header: a second
                            // ClientInfo keeps the first one's fields unless it sets them again.
                            bitField0_ |= 0x00000002;
                            break;
                        }
                        default:
                            // Fields this parser does not know are passed on with their tag. A
                            // false result stops the loop just as tag 0 does, and fields already
                            // read stay in place.
                            if (!parseUnknownField(inputStream, tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (ProtoParseException e) {
                // Attaches the partly filled message so a caller such as mergeFromStream can still
                // keep the fields read before the failure.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                // Other I/O failures are rewrapped as ProtoParseException carrying the same
                // partial message, so both kinds of failure reach callers in one form.
                throw new ProtoParseException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure alike, so even the unfinished message attached to
                // an exception exposes its entries only through an unmodifiable wrapper. If no
                // entry was read, the list stays the shared empty list.
                if ((mutable_bitField0_ & 0x00000002) == 0x00000002) {
                    eventEntries_ = Collections.unmodifiableList(eventEntries_);
                }
            }
        }

        /**
         * Presence is kept apart from the value: when this returns false, getHeader returns
         * Header's default instance and never null.
         */
        public boolean hasHeader() {
            return (bitField0_ & 0x00000001) == 0x00000001;
        }

        public Header getHeader() {
            return header_;
        }

        /**
         * Returns the internal list itself. Every shown path leaves it as Collections.emptyList,
         * an unmodifiable wrapper, or a list taken over from another message, so callers cannot
         * append through it.
         */
        public List<EventEntry> getEventEntriesList() {
            return eventEntries_;
        }

        public int getEventEntriesCount() {
            return eventEntries_.size();
        }

        /**
         * Indexes the list directly, so an index outside 0 to count minus one throws
         * IndexOutOfBoundsException.
         */
        public EventEntry getEventEntries(int index) {
            return eventEntries_.get(index);
        }

        public boolean hasClientInfo() {
            return (bitField0_ & 0x00000002) == 0x00000002;
        }

        public ClientInfo getClientInfo() {
            return clientInfo_;
        }

        /**
         * Sets the values used when a field is absent. The presence bits are left alone, so the
         * has-methods still report false.
         */
        private void initFields() {
            header_ = Header.getDefaultInstance();
            eventEntries_ = Collections.emptyList();
            clientInfo_ = ClientInfo.getDefaultInstance();
        }

        /**
         * Checks in order that a header exists, that it passes its own check and that every entry
         * passes its check. It stops at the first failure and caches the outcome either way; an
         * empty entry list passes.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            if (!hasHeader()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!getHeader().isInitialized()) {
                memoizedIsInitialized = 0;
                return false;
            }
            for (int i = 0; i < getEventEntriesCount(); i++) {
                if (!getEventEntries(i).isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(ProtoOutput output) throws IOException {
            // Fills the size cache before anything is written; the return value is dropped.
            getSerializedSize();
            // Writes fields in ascending field number: field 1, then every entry as field 3 in
            // list order, then field 5. A field whose presence bit is clear is skipped entirely.
            if ((bitField0_ & 0x00000001) == 0x00000001) {
                output.writeMessage(1, header_);
            }
            for (int i = 0; i < eventEntries_.size(); i++) {
                output.writeMessage(3, eventEntries_.get(i));
            }
            if ((bitField0_ & 0x00000002) == 0x00000002) {
                output.writeMessage(5, clientInfo_);
            }
        }

        @Override
        public int getSerializedSize() {
            // Returns the cached value when there is one. A built message does not change, so the
            // first computed sum stays correct.
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if ((bitField0_ & 0x00000001) == 0x00000001) {
                size += ProtoOutput.computeMessageSize(1, header_);
            }
            // Each entry costs its own tag, length prefix and body as computed by
            // computeMessageSize, so an empty list adds 0 bytes.
            for (int i = 0; i < eventEntries_.size(); i++) {
                size += ProtoOutput.computeMessageSize(3, eventEntries_.get(i));
            }
            if ((bitField0_ & 0x00000002) == 0x00000002) {
                size += ProtoOutput.computeMessageSize(5, clientInfo_);
            }
            // Stored only after the whole sum is done, so a failure partway through leaves the
            // cache at -1 and the next call starts over.
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Java serialization hook; it only defers to the base class.
         */
        @Override
        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * Returns an empty builder whose header and client info are the default instances and
         * whose list is the shared empty list.
         */
        public static SessionMessageBuilder newBuilder() {
            return new SessionMessageBuilder();
        }

        /**
         * Collects fields for a SessionMessage. Its bitField0_ uses 0x1 for header presence, 0x2
         * to mean that eventEntries_ is a private ArrayList this builder may append to, and 0x4
         * for clientInfo presence.
         */
        public static final class SessionMessageBuilder extends ProtoMessage.Builder {
            private int bitField0_;
            private Header header_ = Header.getDefaultInstance();
            private List<EventEntry> eventEntries_ = Collections.emptyList();
            private ClientInfo clientInfo_ = ClientInfo.getDefaultInstance();

            /**
             * This and the next four overrides connect the base class's hooks to this builder.
             * Copying goes through copy, stream input through mergeFromStream and partial building
             * through buildPartial.
             */
            @Override
            public ProtoMessageBase.Builder copyBaseBuilder() {
                return copy();
            }

            @Override
            public ProtoMessageBase.Builder mergeFromInput(ProtoInput input, ProtoExtensions extensionRegistry)
                    throws IOException {
                return mergeFromStream(input, extensionRegistry);
            }

            @Override
            public ProtoMessage.Builder copyBuilder() {
                return copy();
            }

            @Override
            public MessageApi buildPartialMessage() {
                return buildPartial();
            }

            /**
             * Never actually throws CloneNotSupportedException despite the signature; it returns
             * an independent builder made by copy.
             */
            @Override
            public Object clone() throws CloneNotSupportedException {
                return copy();
            }

            private SessionMessageBuilder() {}

            /**
             * Copies by building a partial message and merging it into a fresh builder.
             * buildPartial freezes this builder's list, so both builders then share one
             * unmodifiable list until either one appends.
             */
            public SessionMessageBuilder copy() {
                return new SessionMessageBuilder().mergeFrom(buildPartial());
            }

            /**
             * Works like buildPartial but throws MessageNotInitializedException when the result
             * fails isInitialized, for example when setHeader was never called.
             */
            public SessionMessage build() {
                SessionMessage result = buildPartial();
                if (!result.isInitialized()) {
                    throw new MessageNotInitializedException();
                }
                return result;
            }

            /**
             * Creates the message directly and hands over every field. Builder bit 0x1 stays 0x1
             * and builder bit 0x4 becomes the message's 0x2, while the list ownership bit is never
             * copied.
             */
            public SessionMessage buildPartial() {
                SessionMessage result = new SessionMessage();
                // The bits are read into a local before the list step below clears 0x2 on the
                // builder; only 0x1 and 0x4 are taken from this snapshot.
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x00000001) == 0x00000001) {
                    to_bitField0_ |= 0x00000001;
                }
                result.header_ = header_;
                // If the builder owns an ArrayList, the list is wrapped and ownership is dropped,
                // so the built message holds a list the builder will never change again. A later
                // add makes the builder copy the list first.
                if ((bitField0_ & 0x00000002) == 0x00000002) {
                    eventEntries_ = Collections.unmodifiableList(eventEntries_);
                    bitField0_ = (bitField0_ & ~0x00000002);
                }
                // No copy is made here: the message and the builder point at the same unmodifiable
                // or empty list.
                result.eventEntries_ = eventEntries_;
                if ((from_bitField0_ & 0x00000004) == 0x00000004) {
                    to_bitField0_ |= 0x00000002;
                }
                result.clientInfo_ = clientInfo_;
                result.bitField0_ = to_bitField0_;
                return result;
            }

            /**
             * Merges field by field. Nested messages are combined through mergeHeader and
             * mergeClientInfo, and entries are appended after the existing ones; passing the
             * default instance returns at once with no change.
             */
            public SessionMessageBuilder mergeFrom(SessionMessage other) {
                if (other == SessionMessage.getDefaultInstance())
                    return this;
                if (other.hasHeader()) {
                    mergeHeader(other.getHeader());
                }
                if (!other.eventEntries_.isEmpty()) {
                    // With no entries of its own yet, the builder borrows the other message's list
                    // and clears its ownership bit, so nothing is copied unless something is
                    // appended later.
                    if (eventEntries_.isEmpty()) {
                        eventEntries_ = other.eventEntries_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                    } else {
                        // Otherwise the builder takes its own ArrayList, copying a borrowed list
                        // first, and appends. Two held entries merged with three give five, with
                        // the old ones first.
                        ensureEventEntriesIsMutable();
                        eventEntries_.addAll(other.eventEntries_);
                    }
                }
                if (other.hasClientInfo()) {
                    mergeClientInfo(other.getClientInfo());
                }
                return this;
            }

            /**
             * Parses one SessionMessage from the stream and merges it into this builder, so fields
             * already set here stay unless the stream sets them again.
             */
            public SessionMessageBuilder mergeFromStream(ProtoInput input,
                                                         ProtoExtensions extensionRegistry)
                    throws IOException {
                SessionMessage parsedMessage = null;
                try {
                    parsedMessage = SessionMessage.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (ProtoParseException e) {
                    // On a parse error the partly read message is taken from the exception, so the
                    // finally block can merge it before the exception continues upward.
                    parsedMessage = (SessionMessage) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    // parsedMessage is null only when neither a message nor an unfinished message
                    // was obtained; nothing is merged then.
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Replaces the header outright, unlike mergeHeader. A null value is rejected before
             * any state changes.
             */
            public SessionMessageBuilder setHeader(Header value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                header_ = value;

                bitField0_ |= 0x00000001;
                return this;
            }

            /**
             * Combines with the current header only when one was set and it is not the shared
             * default instance; otherwise the new value is stored as it is. A stored header with
             * timestamp 100 and offset 3, merged with a value that sets only offset 5, gives
             * timestamp 100 and offset 5.
             */
            public SessionMessageBuilder mergeHeader(Header value) {
                if (((bitField0_ & 0x00000001) == 0x00000001) &&
                        header_ != Header.getDefaultInstance()) {
                    header_ =
                            Header.newBuilder(header_).mergeFrom(value).buildPartial();
                } else {
                    header_ = value;
                }

                bitField0_ |= 0x00000001;
                return this;
            }

            /**
             * Copy-on-write step: a clear bit means the list is empty, borrowed or frozen, so it
             * is copied into a new ArrayList before anything is added.
             */
            private void ensureEventEntriesIsMutable() {
                if ((bitField0_ & 0x00000002) != 0x00000002) {
                    eventEntries_ = new ArrayList<>(eventEntries_);
                    bitField0_ |= 0x00000002;
                }
            }

            /**
             * Takes ownership of the list before handing the values to the base class's addAll, so
             * a list borrowed from another message is never changed.
             */
            public SessionMessageBuilder addAllEventEntries(
                    Iterable<? extends EventEntry> values) {
                ensureEventEntriesIsMutable();
                ProtoMessage.Builder.addAll(values, eventEntries_);
                return this;
            }

            /**
             * Presence of client info is bit 0x4 in this builder; buildPartial maps it to the
             * message's 0x2.
             */
            public SessionMessageBuilder setClientInfo(ClientInfo value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                clientInfo_ = value;

                bitField0_ |= 0x00000004;
                return this;
            }

            /**
             * Mirrors mergeHeader. A stored ClientInfo that is not the default instance is merged
             * with the value through ClientInfo's builder; otherwise the value replaces it.
             */
            public SessionMessageBuilder mergeClientInfo(ClientInfo value) {
                if (((bitField0_ & 0x00000004) == 0x00000004) &&
                        clientInfo_ != ClientInfo.getDefaultInstance()) {
                    clientInfo_ =
                            ClientInfo.newBuilder(clientInfo_).mergeFrom(value).buildPartial();
                } else {
                    clientInfo_ = value;
                }

                bitField0_ |= 0x00000004;
                return this;
            }
        }

        /**
         * Flat message of nine optional scalar fields with none required, so isInitialized always
         * returns true. The field numbers on the wire are 1, 2, 4, 5, 10, 15, 17, 18 and 22.
         */
        public static final class ClientInfo extends ProtoMessage {
            private static final long serialVersionUID = 0L;
            /**
             * Decodes through the one-argument constructor; the extension registry is not passed
             * on because ClientInfo holds no nested messages.
             */
            public static MessageParser<ClientInfo> PARSER = new AbstractMessageParser() {
                @Override
                public Object parsePartialFrom(ProtoInput input, ProtoExtensions extensionRegistry)
                        throws ProtoParseException {
                    return new ClientInfo(input);
                }
            };
            private static final ClientInfo DEFAULT_INSTANCE = new ClientInfo((byte) 0);
            private byte memoizedIsInitialized = -1;
            private int memoizedSerializedSize = -1;
            /**
             * Presence bits 0x1 to 0x100 follow the order of the fields below, one bit per field,
             * and the builder uses the same layout.
             */
            private int bitField0_;
            /**
             * Each string field holds either a String, which is the default "" or a value set on a
             * builder, or a ProtoBytes read from the wire. The getters turn a String into
             * ProtoBytes on first read.
             */
            private Object stringValue1_;
            private Object stringValue2_;
            private Object stringValue3_;
            private int intValue1_;
            private Object stringValue4_;
            private Object stringValue5_;
            private boolean boolValue_;
            private int intValue2_;
            private int intValue3_;

            static {
                DEFAULT_INSTANCE.initFields();
            }

            private ClientInfo() {
                super((byte) 0);
            }

            private ClientInfo(byte noInit) {}

            public static ClientInfo getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            /**
             * Tags decode as field number times eight plus wire type. Tags 10, 18 and 34 are
             * fields 1, 2 and 4, length-delimited; 40 is field 5 as a varint; 82 and 122 are
             * fields 10 and 15, length-delimited; 136, 144 and 176 are fields 17, 18 and 22 as
             * varints.
             */
            private ClientInfo(ProtoInput inputStream) throws ProtoParseException {
                initFields();
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = inputStream.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // A repeated scalar or string field simply overwrites the earlier
                            // value, so the last occurrence in the input wins.
                            case 10:
                                bitField0_ |= 0x00000001;
                                stringValue1_ = inputStream.readBytes();
                                break;
                            case 18:
                                bitField0_ |= 0x00000002;
                                stringValue2_ = inputStream.readBytes();
                                break;
                            case 34:
                                bitField0_ |= 0x00000004;
                                stringValue3_ = inputStream.readBytes();
                                break;
                            // 40 = 5 × 8 + 0, so field 5 is read as a varint int32.
                            case 40:
                                bitField0_ |= 0x00000008;
                                intValue1_ = inputStream.readInt32();
                                break;
                            case 82:
                                bitField0_ |= 0x00000010;
                                stringValue4_ = inputStream.readBytes();
                                break;
                            case 122:
                                bitField0_ |= 0x00000020;
                                stringValue5_ = inputStream.readBytes();
                                break;
                            // 136 = 17 × 8 + 0, so the boolean arrives as a varint.
                            case 136:
                                bitField0_ |= 0x00000040;
                                boolValue_ = inputStream.readBool();
                                break;
                            case 144:
                                bitField0_ |= 0x00000080;
                                intValue2_ = inputStream.readInt32();
                                break;
                            // 176 = 22 × 8 + 0, the highest tag this parser accepts.
                            case 176:
                                bitField0_ |= 0x00000100;
                                intValue3_ = inputStream.readInt32();
                                break;
                            // Tags that are not listed, such as 26 for field 3, go to
                            // parseUnknownField.
                            default:
                                if (!parseUnknownField(inputStream, tag)) {
                                    done = true;
                                }
                                break;
                        }
                    }
                } catch (ProtoParseException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw new ProtoParseException(e.getMessage()).setUnfinishedMessage(this);
                }
            }

            public boolean hasStringValue1() {
                return (bitField0_ & 0x00000001) == 0x00000001;
            }

            /**
             * Returns the value as ProtoBytes. A String is converted once and written back into
             * the field, so later calls and writeTo reuse that object; an unset field yields the
             * conversion of the default "".
             */
            public ProtoBytes getStringValue1() {
                Object ref = stringValue1_;
                if (ref instanceof String) {
                    final ProtoBytes bytes = ProtoBytes.fromString((String) ref);
                    stringValue1_ = bytes;
                    return bytes;
                } else {
                    return (ProtoBytes) ref;
                }
            }

            public boolean hasStringValue2() {
                return (bitField0_ & 0x00000002) == 0x00000002;
            }

            public ProtoBytes getStringValue2() {
                Object ref = stringValue2_;
                if (ref instanceof String) {
                    final ProtoBytes bytes = ProtoBytes.fromString((String) ref);
                    stringValue2_ = bytes;
                    return bytes;
                } else {
                    return (ProtoBytes) ref;
                }
            }

            public boolean hasStringValue3() {
                return (bitField0_ & 0x00000004) == 0x00000004;
            }

            public ProtoBytes getStringValue3() {
                Object ref = stringValue3_;
                if (ref instanceof String) {
                    final ProtoBytes bytes = ProtoBytes.fromString((String) ref);
                    stringValue3_ = bytes;
                    return bytes;
                } else {
                    return (ProtoBytes) ref;
                }
            }

            public boolean hasIntValue1() {
                return (bitField0_ & 0x00000008) == 0x00000008;
            }

            public int getIntValue1() {
                return intValue1_;
            }

            public boolean hasStringValue4() {
                return (bitField0_ & 0x00000010) == 0x00000010;
            }

            /**
             * Uses the same lazy conversion; the ProtoBytes written back is also what the
             * builder's mergeFrom copies later.
             */
            public ProtoBytes getStringValue4() {
                Object ref = stringValue4_;
                if (ref instanceof String) {
                    final ProtoBytes bytes = ProtoBytes.fromString((String) ref);
                    stringValue4_ = bytes;
                    return bytes;
                } else {
                    return (ProtoBytes) ref;
                }
            }

            public boolean hasStringValue5() {
                return (bitField0_ & 0x00000020) == 0x00000020;
            }

            public ProtoBytes getStringValue5() {
                Object ref = stringValue5_;
                if (ref instanceof String) {
                    final ProtoBytes bytes = ProtoBytes.fromString((String) ref);
                    stringValue5_ = bytes;
                    return bytes;
                } else {
                    return (ProtoBytes) ref;
                }
            }

            public boolean hasBoolValue() {
                return (bitField0_ & 0x00000040) == 0x00000040;
            }

            public boolean getBoolValue() {
                return boolValue_;
            }

            public boolean hasIntValue2() {
                return (bitField0_ & 0x00000080) == 0x00000080;
            }

            public int getIntValue2() {
                return intValue2_;
            }

            public boolean hasIntValue3() {
                return (bitField0_ & 0x00000100) == 0x00000100;
            }

            public int getIntValue3() {
                return intValue3_;
            }

            /**
             * Gives all nine fields their defaults. Nothing here marks a field present, so the
             * default instance reports false from every has-method.
             */
            private void initFields() {
                stringValue1_ = "";
                stringValue2_ = "";
                stringValue3_ = "";
                intValue1_ = 0;
                stringValue4_ = "";
                stringValue5_ = "";
                boolValue_ = false;
                intValue2_ = 0;
                intValue3_ = 0;
            }

            /**
             * No field is required, so after the first call the cache holds 1 and the method
             * returns true for every instance.
             */
            public final boolean isInitialized() {
                byte isInitialized = memoizedIsInitialized;
                if (isInitialized == 1) return true;
                if (isInitialized == 0) return false;

                memoizedIsInitialized = 1;
                return true;
            }

            @Override
            public void writeTo(ProtoOutput output) throws IOException {
                // Fills the size cache first; the value is not used here.
                getSerializedSize();
                // Writes each present field in ascending field number. The wire number differs
                // from the bit position from the third field on: bit 0x4 goes out as field 4 and
                // bit 0x8 as field 5.
                if ((bitField0_ & 0x00000001) == 0x00000001) {
                    output.writeBytes(1, getStringValue1());
                }
                if ((bitField0_ & 0x00000002) == 0x00000002) {
                    output.writeBytes(2, getStringValue2());
                }
                if ((bitField0_ & 0x00000004) == 0x00000004) {
                    output.writeBytes(4, getStringValue3());
                }
                if ((bitField0_ & 0x00000008) == 0x00000008) {
                    output.writeInt32(5, intValue1_);
                }
                if ((bitField0_ & 0x00000010) == 0x00000010) {
                    output.writeBytes(10, getStringValue4());
                }
                if ((bitField0_ & 0x00000020) == 0x00000020) {
                    output.writeBytes(15, getStringValue5());
                }
                if ((bitField0_ & 0x00000040) == 0x00000040) {
                    output.writeBool(17, boolValue_);
                }
                if ((bitField0_ & 0x00000080) == 0x00000080) {
                    output.writeInt32(18, intValue2_);
                }
                if ((bitField0_ & 0x00000100) == 0x00000100) {
                    output.writeInt32(22, intValue3_);
                }
            }

            @Override
            public int getSerializedSize() {
                int size = memoizedSerializedSize;
                // Returns the cached value after the first call. String sizes come from the
                // converted ProtoBytes, so the first call also converts every set String field.
                if (size != -1) return size;

                size = 0;
                if ((bitField0_ & 0x00000001) == 0x00000001) {
                    size += ProtoOutput.computeBytesSize(1, getStringValue1());
                }
                if ((bitField0_ & 0x00000002) == 0x00000002) {
                    size += ProtoOutput.computeBytesSize(2, getStringValue2());
                }
                if ((bitField0_ & 0x00000004) == 0x00000004) {
                    size += ProtoOutput.computeBytesSize(4, getStringValue3());
                }
                if ((bitField0_ & 0x00000008) == 0x00000008) {
                    size += ProtoOutput.computeInt32Size(5, intValue1_);
                }
                if ((bitField0_ & 0x00000010) == 0x00000010) {
                    size += ProtoOutput.computeBytesSize(10, getStringValue4());
                }
                if ((bitField0_ & 0x00000020) == 0x00000020) {
                    size += ProtoOutput.computeBytesSize(15, getStringValue5());
                }
                // Tag 136 is at least 128, so its varint takes two bytes; with the one value byte
                // the field costs three bytes.
                if ((bitField0_ & 0x00000040) == 0x00000040) {
                    // tag of field 17 plus one byte for the boolean
                    size += ProtoOutput.computeRawVarint32Size(136);
                    size += 1;
                }
                if ((bitField0_ & 0x00000080) == 0x00000080) {
                    size += ProtoOutput.computeInt32Size(18, intValue2_);
                }
                if ((bitField0_ & 0x00000100) == 0x00000100) {
                    size += ProtoOutput.computeInt32Size(22, intValue3_);
                }
                memoizedSerializedSize = size;
                return size;
            }

            @Override
            protected Object writeReplace() throws ObjectStreamException {
                return super.writeReplace();
            }

            public static ClientInfoBuilder newBuilder() {
                return new ClientInfoBuilder();
            }

            /**
             * Starts from a copy of the prototype's set fields.
             * SessionMessageBuilder.mergeClientInfo uses it to combine a stored ClientInfo with a
             * new one.
             */
            public static ClientInfoBuilder newBuilder(ClientInfo prototype) {
                return new ClientInfoBuilder().mergeFrom(prototype);
            }

            /**
             * SessionMessage's parser uses this when field 5 appears more than once, to merge the
             * later copy into the earlier one.
             */
            public ClientInfoBuilder toBuilder() {
                return new ClientInfoBuilder().mergeFrom(this);
            }

            /**
             * Holds pending ClientInfo values with the same bit layout as the message. String
             * fields start as "" and hold whatever String or ProtoBytes was last set or merged.
             */
            public static final class ClientInfoBuilder extends ProtoMessage.Builder {
                private int bitField0_;
                private int intValue1_;
                private boolean boolValue_;
                private int intValue2_;
                private int intValue3_;
                private Object stringValue1_ = "";
                private Object stringValue2_ = "";
                private Object stringValue3_ = "";
                private Object stringValue4_ = "";
                private Object stringValue5_ = "";

                @Override
                public ProtoMessageBase.Builder copyBaseBuilder() {
                    return copy();
                }

                @Override
                public ProtoMessageBase.Builder mergeFromInput(ProtoInput input, ProtoExtensions extensionRegistry)
                        throws IOException {
                    return mergeFromStream(input, extensionRegistry);
                }

                @Override
                public ProtoMessage.Builder copyBuilder() {
                    return copy();
                }

                @Override
                public MessageApi buildPartialMessage() {
                    return buildPartial();
                }

                @Override
                public Object clone() throws CloneNotSupportedException {
                    return copy();
                }

                private ClientInfoBuilder() {}

                public ClientInfoBuilder copy() {
                    return new ClientInfoBuilder().mergeFrom(buildPartial());
                }

                public ClientInfo build() {
                    ClientInfo result = buildPartial();
                    if (!result.isInitialized()) {
                        throw new MessageNotInitializedException();
                    }
                    return result;
                }

                /**
                 * Copies every value and maps each bit one to one, so the result reports exactly
                 * the fields set on this builder. Values of unset fields are copied too, but the
                 * cleared bits hide them.
                 */
                public ClientInfo buildPartial() {
                    ClientInfo result = new ClientInfo();
                    int from_bitField0_ = bitField0_;
                    int to_bitField0_ = 0;
                    if ((from_bitField0_ & 0x00000001) == 0x00000001) {
                        to_bitField0_ |= 0x00000001;
                    }
                    result.stringValue1_ = stringValue1_;
                    if ((from_bitField0_ & 0x00000002) == 0x00000002) {
                        to_bitField0_ |= 0x00000002;
                    }
                    result.stringValue2_ = stringValue2_;
                    if ((from_bitField0_ & 0x00000004) == 0x00000004) {
                        to_bitField0_ |= 0x00000004;
                    }
                    result.stringValue3_ = stringValue3_;
                    if ((from_bitField0_ & 0x00000008) == 0x00000008) {
                        to_bitField0_ |= 0x00000008;
                    }
                    result.intValue1_ = intValue1_;
                    if ((from_bitField0_ & 0x00000010) == 0x00000010) {
                        to_bitField0_ |= 0x00000010;
                    }
                    result.stringValue4_ = stringValue4_;
                    if ((from_bitField0_ & 0x00000020) == 0x00000020) {
                        to_bitField0_ |= 0x00000020;
                    }
                    result.stringValue5_ = stringValue5_;
                    if ((from_bitField0_ & 0x00000040) == 0x00000040) {
                        to_bitField0_ |= 0x00000040;
                    }
                    result.boolValue_ = boolValue_;
                    if ((from_bitField0_ & 0x00000080) == 0x00000080) {
                        to_bitField0_ |= 0x00000080;
                    }
                    result.intValue2_ = intValue2_;
                    if ((from_bitField0_ & 0x00000100) == 0x00000100) {
                        to_bitField0_ |= 0x00000100;
                    }
                    result.intValue3_ = intValue3_;
                    result.bitField0_ = to_bitField0_;
                    return result;
                }

                /**
                 * Copies only the fields the other message marks present. String fields are copied
                 * as raw objects, String or ProtoBytes, without conversion; scalars go through
                 * their setters, which set the same bits.
                 */
                public ClientInfoBuilder mergeFrom(ClientInfo other) {
                    if (other == ClientInfo.getDefaultInstance())
                        return this;
                    if (other.hasStringValue1()) {
                        bitField0_ |= 0x00000001;
                        stringValue1_ = other.stringValue1_;
                    }
                    if (other.hasStringValue2()) {
                        bitField0_ |= 0x00000002;
                        stringValue2_ = other.stringValue2_;
                    }
                    if (other.hasStringValue3()) {
                        bitField0_ |= 0x00000004;
                        stringValue3_ = other.stringValue3_;
                    }
                    if (other.hasIntValue1()) {
                        setIntValue1(other.getIntValue1());
                    }
                    if (other.hasStringValue4()) {
                        bitField0_ |= 0x00000010;
                        stringValue4_ = other.stringValue4_;
                    }
                    if (other.hasStringValue5()) {
                        bitField0_ |= 0x00000020;
                        stringValue5_ = other.stringValue5_;
                    }
                    if (other.hasBoolValue()) {
                        setBoolValue(other.getBoolValue());
                    }
                    if (other.hasIntValue2()) {
                        setIntValue2(other.getIntValue2());
                    }
                    if (other.hasIntValue3()) {
                        setIntValue3(other.getIntValue3());
                    }
                    return this;
                }

                /**
                 * Parses one ClientInfo and merges it in. On a parse error the fields read so far
                 * are merged before the exception propagates.
                 */
                public ClientInfoBuilder mergeFromStream(ProtoInput input, ProtoExtensions extensionRegistry)
                        throws IOException {
                    ClientInfo parsedMessage = null;
                    try {
                        parsedMessage = ClientInfo.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (ProtoParseException e) {
                        parsedMessage = (ClientInfo) e.getUnfinishedMessage();
                        throw e;
                    } finally {
                        if (parsedMessage != null) {
                            mergeFrom(parsedMessage);
                        }
                    }
                    return this;
                }

                public boolean hasStringValue1() {
                    return (bitField0_ & 0x00000001) == 0x00000001;
                }

                /**
                 * Rejects null before touching state. The String is kept as it is and becomes
                 * ProtoBytes only when a built message's getter first reads it.
                 */
                public ClientInfoBuilder setStringValue1(String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000001;
                    stringValue1_ = value;
                    return this;
                }

                public boolean hasStringValue2() {
                    return (bitField0_ & 0x00000002) == 0x00000002;
                }

                public ClientInfoBuilder setStringValue2(String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000002;
                    stringValue2_ = value;
                    return this;
                }

                public boolean hasStringValue3() {
                    return (bitField0_ & 0x00000004) == 0x00000004;
                }

                public ClientInfoBuilder setStringValue3(String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000004;
                    stringValue3_ = value;
                    return this;
                }

                public boolean hasIntValue1() {
                    return (bitField0_ & 0x00000008) == 0x00000008;
                }

                /**
                 * Primitive setters need no null check. Each one sets its presence bit even for 0,
                 * so a zero value is still written on the wire.
                 */
                public ClientInfoBuilder setIntValue1(int value) {
                    bitField0_ |= 0x00000008;
                    intValue1_ = value;
                    return this;
                }

                public boolean hasStringValue4() {
                    return (bitField0_ & 0x00000010) == 0x00000010;
                }

                public ClientInfoBuilder setStringValue4(String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000010;
                    stringValue4_ = value;
                    return this;
                }

                public boolean hasStringValue5() {
                    return (bitField0_ & 0x00000020) == 0x00000020;
                }

                public ClientInfoBuilder setStringValue5(String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000020;
                    stringValue5_ = value;
                    return this;
                }

                public boolean hasBoolValue() {
                    return (bitField0_ & 0x00000040) == 0x00000040;
                }

                public ClientInfoBuilder setBoolValue(boolean value) {
                    bitField0_ |= 0x00000040;
                    boolValue_ = value;
                    return this;
                }

                public boolean hasIntValue2() {
                    return (bitField0_ & 0x00000080) == 0x00000080;
                }

                public ClientInfoBuilder setIntValue2(int value) {
                    bitField0_ |= 0x00000080;
                    intValue2_ = value;
                    return this;
                }

                /**
                 * Marks presence like the other setters, so an intValue3 of 0 set here is still
                 * written as field 22.
                 */
                public ClientInfoBuilder setIntValue3(int value) {
                    bitField0_ |= 0x00000100;
                    intValue3_ = value;
                    return this;
                }
            }
        }

        /**
         * Groups records: field 1 is an int64 timestamp, field 2 a NetworkInfo and field 3 repeats
         * EventRecord. It is initialized only with a timestamp, a NetworkInfo that passes its
         * check and records that all pass theirs.
         */
        public static final class EventEntry extends ProtoMessage {
            private static final long serialVersionUID = 0L;
            public static MessageParser<EventEntry> PARSER = new AbstractMessageParser() {
                @Override
                public Object parsePartialFrom(ProtoInput input, ProtoExtensions extensionRegistry)
                        throws ProtoParseException {
                    return new EventEntry(input, extensionRegistry);
                }
            };
            /**
             * Default instance filled by the static block; mergeFrom compares against it by
             * reference.
             */
            private static final EventEntry DEFAULT_INSTANCE = new EventEntry((byte) 0);
            private byte memoizedIsInitialized = -1;
            private int memoizedSerializedSize = -1;
            /**
             * Presence bits: 0x1 for the timestamp and 0x2 for networkInfo. The repeated list has
             * no bit here; an empty list stands for absence.
             */
            private int bitField0_;
            private long timestamp_;
            private List<EventRecord> eventRecords_;
            private NetworkInfo networkInfo_;

            static {
                DEFAULT_INSTANCE.initFields();
            }

            private EventEntry() {
                super((byte) 0);
            }

            private EventEntry(byte noInit) {}

            public static EventEntry getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            /**
             * Tags 8, 18 and 26 are field 1 as a varint and fields 2 and 3 as length-delimited
             * data; any other tag goes to parseUnknownField.
             */
            private EventEntry(ProtoInput inputStream,
                               ProtoExtensions extensionRegistry) throws ProtoParseException {
                initFields();
                int mutable_bitField0_ = 0;
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = inputStream.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8:
                                bitField0_ |= 0x00000001;
                                // A repeated timestamp overwrites the earlier one.
                                timestamp_ = inputStream.readInt64();
                                break;
                            case 18: {
                                NetworkInfo.NetworkInfoBuilder subBuilder = null;
                                // A second NetworkInfo is merged into the first through its
                                // builder, so fields set only in the first survive.
                                if ((bitField0_ & 0x00000002) == 0x00000002) {
                                    subBuilder = networkInfo_.toBuilder();
                                }
                                networkInfo_ = inputStream.readMessage(NetworkInfo.PARSER, extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(networkInfo_);
                                    networkInfo_ = subBuilder.buildPartial();
                                }
                                bitField0_ |= 0x00000002;
                                break;
                            }
                            case 26: {
                                // The list flag here is 0x4 in a local mask, matching the
                                // builder's ownership bit; it is never stored in the message.
                                if ((mutable_bitField0_ & 0x00000004) != 0x00000004) {
                                    eventRecords_ = new ArrayList<>();
                                    mutable_bitField0_ |= 0x00000004;
                                }
                                eventRecords_.add(inputStream.readMessage(EventRecord.PARSER, extensionRegistry));
                                break;
                            }
                            default:
                                if (!parseUnknownField(inputStream, tag)) {
                                    done = true;
                                }
                                break;
                        }
                    }
                } catch (ProtoParseException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw new ProtoParseException(e.getMessage()).setUnfinishedMessage(this);
                } finally {
                    // Freezes the list in every outcome, so the unfinished message carried by an
                    // exception cannot be appended to either.
                    if ((mutable_bitField0_ & 0x00000004) == 0x00000004) {
                        eventRecords_ = Collections.unmodifiableList(eventRecords_);
                    }
                }
            }

            public boolean hasTimestamp() {
                return (bitField0_ & 0x00000001) == 0x00000001;
            }

            public long getTimestamp() {
                return timestamp_;
            }

            public boolean hasNetworkInfo() {
                return (bitField0_ & 0x00000002) == 0x00000002;
            }

            public NetworkInfo getNetworkInfo() {
                return networkInfo_;
            }

            /**
             * Gives 0 when field 3 never appeared, since the list is then the shared empty list.
             */
            public int getEventRecordsCount() {
                return eventRecords_.size();
            }

            public EventRecord getEventRecords(int index) {
                return eventRecords_.get(index);
            }

            private void initFields() {
                timestamp_ = 0L;
                networkInfo_ = NetworkInfo.getDefaultInstance();
                eventRecords_ = Collections.emptyList();
            }

            /**
             * Checks timestamp presence, NetworkInfo presence, NetworkInfo validity and then each
             * record, caching the first failure. A NetworkInfo is valid only with a header and a
             * locale, so a gap there also fails this entry.
             */
            public final boolean isInitialized() {
                byte isInitialized = memoizedIsInitialized;
                if (isInitialized == 1) return true;
                if (isInitialized == 0) return false;

                if (!hasTimestamp()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
                if (!hasNetworkInfo()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
                if (!getNetworkInfo().isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
                for (int i = 0; i < getEventRecordsCount(); i++) {
                    if (!getEventRecords(i).isInitialized()) {
                        memoizedIsInitialized = 0;
                        return false;
                    }
                }
                memoizedIsInitialized = 1;
                return true;
            }

            @Override
            public void writeTo(ProtoOutput output) throws IOException {
                // Fills the size cache, then writes field 1, field 2 and every record as field 3,
                // in that order.
                getSerializedSize();
                if ((bitField0_ & 0x00000001) == 0x00000001) {
                    output.writeInt64(1, timestamp_);
                }
                if ((bitField0_ & 0x00000002) == 0x00000002) {
                    output.writeMessage(2, networkInfo_);
                }
                for (int i = 0; i < eventRecords_.size(); i++) {
                    output.writeMessage(3, eventRecords_.get(i));
                }
            }

            @Override
            public int getSerializedSize() {
                int size = memoizedSerializedSize;
                if (size != -1) return size;

                size = 0;
                // computeInt64Size charges the tag plus the varint of the timestamp, so larger
                // values cost more bytes.
                if ((bitField0_ & 0x00000001) == 0x00000001) {
                    size += ProtoOutput.computeInt64Size(1, timestamp_);
                }
                if ((bitField0_ & 0x00000002) == 0x00000002) {
                    size += ProtoOutput.computeMessageSize(2, networkInfo_);
                }
                for (int i = 0; i < eventRecords_.size(); i++) {
                    size += ProtoOutput.computeMessageSize(3, eventRecords_.get(i));
                }
                // Stored only after the whole sum is done.
                memoizedSerializedSize = size;
                return size;
            }

            @Override
            protected Object writeReplace() throws ObjectStreamException {
                return super.writeReplace();
            }

            /**
             * Returns an empty builder: timestamp 0 and unset, default NetworkInfo, shared empty
             * record list.
             */
            public static EventEntryBuilder newBuilder() {
                return new EventEntryBuilder();
            }

            /**
             * Builder bits: 0x1 timestamp, 0x2 networkInfo and 0x4 ownership of an ArrayList of
             * records. Only 0x1 and 0x2 reach the message.
             */
            public static final class EventEntryBuilder extends ProtoMessage.Builder {
                private int bitField0_;
                private long timestamp_;
                private NetworkInfo networkInfo_ = NetworkInfo.getDefaultInstance();
                private List<EventRecord> eventRecords_ = Collections.emptyList();

                /**
                 * This and the next four overrides route base-class hooks to copy, mergeFromStream
                 * and buildPartial.
                 */
                @Override
                public ProtoMessageBase.Builder copyBaseBuilder() {
                    return copy();
                }

                @Override
                public ProtoMessageBase.Builder mergeFromInput(ProtoInput input, ProtoExtensions extensionRegistry)
                        throws IOException {
                    return mergeFromStream(input, extensionRegistry);
                }

                @Override
                public ProtoMessage.Builder copyBuilder() {
                    return copy();
                }

                @Override
                public MessageApi buildPartialMessage() {
                    return buildPartial();
                }

                @Override
                public Object clone() throws CloneNotSupportedException {
                    return copy();
                }

                private EventEntryBuilder() {}

                /**
                 * Copies through buildPartial, which freezes this builder's list, so both builders
                 * share it until one of them adds a record.
                 */
                public EventEntryBuilder copy() {
                    return new EventEntryBuilder().mergeFrom(buildPartial());
                }

                /**
                 * Throws MessageNotInitializedException when the result is invalid, for example
                 * when setTimestamp or setNetworkInfo was never called.
                 */
                public EventEntry build() {
                    EventEntry result = buildPartial();
                    if (!result.isInitialized()) {
                        throw new MessageNotInitializedException();
                    }
                    return result;
                }

                /**
                 * Copies bits 0x1 and 0x2 unchanged and hands over the values; the list is frozen
                 * if the builder owns it, then shared.
                 */
                public EventEntry buildPartial() {
                    EventEntry result = new EventEntry();
                    int from_bitField0_ = bitField0_;
                    int to_bitField0_ = 0;
                    if ((from_bitField0_ & 0x00000001) == 0x00000001) {
                        to_bitField0_ |= 0x00000001;
                    }
                    result.timestamp_ = timestamp_;
                    if ((from_bitField0_ & 0x00000002) == 0x00000002) {
                        to_bitField0_ |= 0x00000002;
                    }
                    result.networkInfo_ = networkInfo_;
                    // After this step bit 0x4 is clear, so the next addEventRecords copies the
                    // list and leaves the built message's list untouched.
                    if ((bitField0_ & 0x00000004) == 0x00000004) {
                        eventRecords_ = Collections.unmodifiableList(eventRecords_);
                        bitField0_ = (bitField0_ & ~0x00000004);
                    }
                    result.eventRecords_ = eventRecords_;
                    result.bitField0_ = to_bitField0_;
                    return result;
                }

                /**
                 * Overwrites the timestamp, merges NetworkInfo through mergeNetworkInfo and
                 * appends records; the default instance is skipped by reference.
                 */
                public EventEntryBuilder mergeFrom(EventEntry other) {
                    if (other == EventEntry.getDefaultInstance())
                        return this;
                    if (other.hasTimestamp()) {
                        setTimestamp(other.getTimestamp());
                    }
                    if (other.hasNetworkInfo()) {
                        mergeNetworkInfo(other.getNetworkInfo());
                    }
                    if (!other.eventRecords_.isEmpty()) {
                        // An empty builder list borrows the other message's list without copying,
                        // and the ownership bit is cleared.
                        if (eventRecords_.isEmpty()) {
                            eventRecords_ = other.eventRecords_;
                            bitField0_ = (bitField0_ & ~0x00000004);
                        } else {
                            // A builder that already holds records takes ownership and appends:
                            // one held record plus two merged gives three, in that order.
                            ensureEventRecordsIsMutable();
                            eventRecords_.addAll(other.eventRecords_);
                        }
                    }
                    return this;
                }

                /**
                 * Parses and merges one EventEntry; on a parse error the partial fields are merged
                 * before the exception is rethrown.
                 */
                public EventEntryBuilder mergeFromStream(ProtoInput input,
                                                         ProtoExtensions extensionRegistry)
                        throws IOException {
                    EventEntry parsedMessage = null;
                    try {
                        parsedMessage = EventEntry.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (ProtoParseException e) {
                        parsedMessage = (EventEntry) e.getUnfinishedMessage();
                        throw e;
                    } finally {
                        if (parsedMessage != null) {
                            mergeFrom(parsedMessage);
                        }
                    }
                    return this;
                }

                /**
                 * Sets presence even for 0, so a zero timestamp still counts as present for
                 * isInitialized.
                 */
                public EventEntryBuilder setTimestamp(long value) {
                    bitField0_ |= 0x00000001;
                    timestamp_ = value;
                    return this;
                }

                /**
                 * Replaces the NetworkInfo outright; null is rejected first.
                 */
                public EventEntryBuilder setNetworkInfo(NetworkInfo value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    networkInfo_ = value;

                    bitField0_ |= 0x00000002;
                    return this;
                }

                /**
                 * Merges with a stored NetworkInfo that is not the default. A stored header and
                 * locale combined with a value that carries only a Connection keeps the header and
                 * locale; otherwise the value replaces the stored one.
                 */
                public EventEntryBuilder mergeNetworkInfo(NetworkInfo value) {
                    if (((bitField0_ & 0x00000002) == 0x00000002) &&
                            networkInfo_ != NetworkInfo.getDefaultInstance()) {
                        networkInfo_ =
                                NetworkInfo.newBuilder(networkInfo_).mergeFrom(value).buildPartial();
                    } else {
                        networkInfo_ = value;
                    }

                    bitField0_ |= 0x00000002;
                    return this;
                }

                /**
                 * Copy-on-write guard: a clear bit means the list is empty, borrowed or frozen, so
                 * it is copied before any add.
                 */
                private void ensureEventRecordsIsMutable() {
                    if ((bitField0_ & 0x00000004) != 0x00000004) {
                        eventRecords_ = new ArrayList<>(eventRecords_);
                        bitField0_ |= 0x00000004;
                    }
                }

                /**
                 * Rejects a null record before the list is touched, then appends after the
                 * existing records.
                 */
                public EventEntryBuilder addEventRecords(EventRecord value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureEventRecordsIsMutable();
                    eventRecords_.add(value);
                    return this;
                }
            }

            /**
             * One event: fields 1 and 2 are int64 values, 3 an EventType, 4 and 5 byte strings, 6
             * a Metric and 7 an EventList. Fields 1, 2 and 3 are required; Metric and EventList
             * are checked only when present.
             */
            public static final class EventRecord extends ProtoMessage {
                private static final long serialVersionUID = 0L;
                public static MessageParser<EventRecord> PARSER = new AbstractMessageParser() {
                    @Override
                    public Object parsePartialFrom(ProtoInput input, ProtoExtensions extensionRegistry)
                            throws ProtoParseException {
                        return new EventRecord(input, extensionRegistry);
                    }
                };
                private static final EventRecord DEFAULT_INSTANCE = new EventRecord((byte) 0);
                private byte memoizedIsInitialized = -1;
                private int memoizedSerializedSize = -1;
                private int bitField0_;
                private long sessionNumber_;
                private long timestamp_;
                /**
                 * Holds an enum constant and never a raw number; an unknown number from the wire
                 * is not stored.
                 */
                private EventType eventType_;
                /**
                 * Both hold String or ProtoBytes and are converted lazily by getAction and
                 * getPayload.
                 */
                private Object action_;
                private Object payload_;
                private Metric metric_;
                private EventList eventList_;

                static {
                    DEFAULT_INSTANCE.initFields();
                }

                private EventRecord() {
                    super((byte) 0);
                }

                private EventRecord(byte noInit) {}

                public static EventRecord getDefaultInstance() {
                    return DEFAULT_INSTANCE;
                }

                /**
                 * Tags 8, 16 and 24 are fields 1 to 3 as varints; 34 and 42 are fields 4 and 5,
                 * length-delimited; 50 and 58 are fields 6 and 7 as nested messages.
                 */
                private EventRecord(ProtoInput inputStream,
                                    ProtoExtensions extensionRegistry) throws ProtoParseException {
                    initFields();
                    try {
                        boolean done = false;
                        while (!done) {
                            int tag = inputStream.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 8:
                                    bitField0_ |= 0x00000001;
                                    sessionNumber_ = inputStream.readInt64();
                                    break;
                                case 16:
                                    bitField0_ |= 0x00000002;
                                    timestamp_ = inputStream.readInt64();
                                    break;
                                case 24: {
                                    // forNumber maps 1 to 9 and returns null for anything else. A
                                    // null result is dropped and the bit stays clear, so a record
                                    // carrying event type 12 parses but fails isInitialized unless
                                    // a valid tag 24 occurs elsewhere in it.
                                    int rawValue = inputStream.readEnum();
                                    EventType value = EventType.forNumber(rawValue);
                                    if (value != null) {
                                        bitField0_ |= 0x00000004;
                                        eventType_ = value;
                                    }
                                    break;
                                }
                                case 34:
                                    bitField0_ |= 0x00000008;
                                    action_ = inputStream.readBytes();
                                    break;
                                case 42:
                                    bitField0_ |= 0x00000010;
                                    payload_ = inputStream.readBytes();
                                    break;
                                case 50: {
                                    Metric.MetricBuilder subBuilder = null;
                                    // 50 = 6 × 8 + 2. A second Metric merges into the first, so
                                    // lon and lat from the first survive when the second lacks
                                    // them.
                                    if ((bitField0_ & 0x00000020) == 0x00000020) {
                                        subBuilder = metric_.toBuilder();
                                    }
                                    metric_ = inputStream.readMessage(Metric.PARSER, extensionRegistry);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(metric_);
                                        metric_ = subBuilder.buildPartial();
                                    }
                                    bitField0_ |= 0x00000020;
                                    break;
                                }
                                case 58: {
                                    EventList.EventListBuilder subBuilder = null;
                                    // 58 = 7 × 8 + 2. A second EventList merges into the first,
                                    // and EventListBuilder.mergeFrom appends its AppInfo entries
                                    // after the earlier ones.
                                    if ((bitField0_ & 0x00000040) == 0x00000040) {
                                        subBuilder = eventList_.toBuilder();
                                    }
                                    eventList_ = inputStream.readMessage(EventList.PARSER, extensionRegistry);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(eventList_);
                                        eventList_ = subBuilder.buildPartial();
                                    }
                                    bitField0_ |= 0x00000040;
                                    break;
                                }
                                default:
                                    if (!parseUnknownField(inputStream, tag)) {
                                        done = true;
                                    }
                                    break;
                            }
                        }
                    } catch (ProtoParseException e) {
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e) {
                        throw new ProtoParseException(e.getMessage()).setUnfinishedMessage(this);
                    }
                }

                public boolean hasSessionNumber() {
                    return (bitField0_ & 0x00000001) == 0x00000001;
                }

                public long getSessionNumber() {
                    return sessionNumber_;
                }

                public boolean hasTimestamp() {
                    return (bitField0_ & 0x00000002) == 0x00000002;
                }

                public long getTimestamp() {
                    return timestamp_;
                }

                public boolean hasEventType() {
                    return (bitField0_ & 0x00000004) == 0x00000004;
                }

                public EventType getEventType() {
                    return eventType_;
                }

                public boolean hasAction() {
                    return (bitField0_ & 0x00000008) == 0x00000008;
                }

                /**
                 * Same lazy conversion: a String becomes ProtoBytes once and is cached back into
                 * action_.
                 */
                public ProtoBytes getAction() {
                    Object ref = action_;
                    if (ref instanceof String) {
                        final ProtoBytes bytes = ProtoBytes.fromString((String) ref);
                        action_ = bytes;
                        return bytes;
                    } else {
                        return (ProtoBytes) ref;
                    }
                }

                public boolean hasPayload() {
                    return (bitField0_ & 0x00000010) == 0x00000010;
                }

                public ProtoBytes getPayload() {
                    Object ref = payload_;
                    if (ref instanceof String) {
                        final ProtoBytes bytes = ProtoBytes.fromString((String) ref);
                        payload_ = bytes;
                        return bytes;
                    } else {
                        return (ProtoBytes) ref;
                    }
                }

                public boolean hasMetric() {
                    return (bitField0_ & 0x00000020) == 0x00000020;
                }

                public Metric getMetric() {
                    return metric_;
                }

                public boolean hasEventList() {
                    return (bitField0_ & 0x00000040) == 0x00000040;
                }

                public EventList getEventList() {
                    return eventList_;
                }

                /**
                 * An absent event type reads as EVENT_INIT, so callers need hasEventType to tell
                 * an unset type from an explicit 1.
                 */
                private void initFields() {
                    sessionNumber_ = 0L;
                    timestamp_ = 0L;
                    eventType_ = EventType.EVENT_INIT;
                    action_ = "";
                    payload_ = "";
                    metric_ = Metric.getDefaultInstance();
                    eventList_ = EventList.getDefaultInstance();
                }

                /**
                 * Requires bits 0x1, 0x2 and 0x4. A present Metric must have lon and lat, and a
                 * present EventList needs every AppInfo to have a mac.
                 */
                public final boolean isInitialized() {
                    byte isInitialized = memoizedIsInitialized;
                    if (isInitialized == 1) return true;
                    if (isInitialized == 0) return false;

                    if (!hasSessionNumber()) {
                        memoizedIsInitialized = 0;
                        return false;
                    }
                    if (!hasTimestamp()) {
                        memoizedIsInitialized = 0;
                        return false;
                    }
                    if (!hasEventType()) {
                        memoizedIsInitialized = 0;
                        return false;
                    }
                    if (hasMetric()) {
                        if (!getMetric().isInitialized()) {
                            memoizedIsInitialized = 0;
                            return false;
                        }
                    }
                    if (hasEventList()) {
                        if (!getEventList().isInitialized()) {
                            memoizedIsInitialized = 0;
                            return false;
                        }
                    }
                    memoizedIsInitialized = 1;
                    return true;
                }

                @Override
                public void writeTo(ProtoOutput output) throws IOException {
                    getSerializedSize();
                    if ((bitField0_ & 0x00000001) == 0x00000001) {
                        output.writeInt64(1, sessionNumber_);
                    }
                    if ((bitField0_ & 0x00000002) == 0x00000002) {
                        output.writeInt64(2, timestamp_);
                    }
                    if ((bitField0_ & 0x00000004) == 0x00000004) {
                        // The enum goes out by its getNumber value, so EVENT_CRASH is written as
                        // 3.
                        output.writeEnum(3, eventType_.getNumber());
                    }
                    if ((bitField0_ & 0x00000008) == 0x00000008) {
                        output.writeBytes(4, getAction());
                    }
                    if ((bitField0_ & 0x00000010) == 0x00000010) {
                        output.writeBytes(5, getPayload());
                    }
                    if ((bitField0_ & 0x00000020) == 0x00000020) {
                        output.writeMessage(6, metric_);
                    }
                    if ((bitField0_ & 0x00000040) == 0x00000040) {
                        output.writeMessage(7, eventList_);
                    }
                }

                @Override
                public int getSerializedSize() {
                    int size = memoizedSerializedSize;
                    if (size != -1) return size;

                    size = 0;
                    if ((bitField0_ & 0x00000001) == 0x00000001) {
                        size += ProtoOutput.computeInt64Size(1, sessionNumber_);
                    }
                    if ((bitField0_ & 0x00000002) == 0x00000002) {
                        size += ProtoOutput.computeInt64Size(2, timestamp_);
                    }
                    if ((bitField0_ & 0x00000004) == 0x00000004) {
                        // Sized from the same number that writeTo writes.
                        size += ProtoOutput.computeEnumSize(3, eventType_.getNumber());
                    }
                    if ((bitField0_ & 0x00000008) == 0x00000008) {
                        size += ProtoOutput.computeBytesSize(4, getAction());
                    }
                    if ((bitField0_ & 0x00000010) == 0x00000010) {
                        size += ProtoOutput.computeBytesSize(5, getPayload());
                    }
                    if ((bitField0_ & 0x00000020) == 0x00000020) {
                        size += ProtoOutput.computeMessageSize(6, metric_);
                    }
                    if ((bitField0_ & 0x00000040) == 0x00000040) {
                        size += ProtoOutput.computeMessageSize(7, eventList_);
                    }
                    memoizedSerializedSize = size;
                    return size;
                }

                @Override
                protected Object writeReplace() throws ObjectStreamException {
                    return super.writeReplace();
                }

                public static EventRecordBuilder newBuilder() {
                    return new EventRecordBuilder();
                }

                /**
                 * Uses the same bit layout as the message, 0x1 to 0x40; with no repeated field
                 * there is no ownership bit.
                 */
                public static final class EventRecordBuilder extends ProtoMessage.Builder {
                    private int bitField0_;
                    private long sessionNumber_;
                    private long timestamp_;
                    private EventType eventType_ = EventType.EVENT_INIT;
                    private Object action_ = "";
                    private Object payload_ = "";
                    private Metric metric_ = Metric.getDefaultInstance();
                    private EventList eventList_ = EventList.getDefaultInstance();

                    /**
                     * This and the next four overrides route base-class hooks to copy,
                     * mergeFromStream and buildPartial.
                     */
                    @Override
                    public ProtoMessageBase.Builder copyBaseBuilder() {
                        return copy();
                    }

                    @Override
                    public ProtoMessageBase.Builder mergeFromInput(ProtoInput input, ProtoExtensions extensionRegistry)
                            throws IOException {
                        return mergeFromStream(input, extensionRegistry);
                    }

                    @Override
                    public ProtoMessage.Builder copyBuilder() {
                        return copy();
                    }

                    @Override
                    public MessageApi buildPartialMessage() {
                        return buildPartial();
                    }

                    @Override
                    public Object clone() throws CloneNotSupportedException {
                        return copy();
                    }

                    private EventRecordBuilder() {}

                    /**
                     * Builds a partial record and merges it into a fresh builder; nested Metric
                     * and EventList objects end up shared by both.
                     */
                    public EventRecordBuilder copy() {
                        return new EventRecordBuilder().mergeFrom(buildPartial());
                    }

                    /**
                     * Throws when the session number, timestamp or event type is missing, or when
                     * a present Metric or EventList fails its own check.
                     */
                    public EventRecord build() {
                        EventRecord result = buildPartial();
                        if (!result.isInitialized()) {
                            throw new MessageNotInitializedException();
                        }
                        return result;
                    }

                    /**
                     * Maps bits one to one and copies every value; nested messages are passed by
                     * reference, not copied.
                     */
                    public EventRecord buildPartial() {
                        EventRecord result = new EventRecord();
                        int from_bitField0_ = bitField0_;
                        int to_bitField0_ = 0;
                        if ((from_bitField0_ & 0x00000001) == 0x00000001) {
                            to_bitField0_ |= 0x00000001;
                        }
                        result.sessionNumber_ = sessionNumber_;
                        if ((from_bitField0_ & 0x00000002) == 0x00000002) {
                            to_bitField0_ |= 0x00000002;
                        }
                        result.timestamp_ = timestamp_;
                        if ((from_bitField0_ & 0x00000004) == 0x00000004) {
                            to_bitField0_ |= 0x00000004;
                        }
                        result.eventType_ = eventType_;
                        if ((from_bitField0_ & 0x00000008) == 0x00000008) {
                            to_bitField0_ |= 0x00000008;
                        }
                        result.action_ = action_;
                        if ((from_bitField0_ & 0x00000010) == 0x00000010) {
                            to_bitField0_ |= 0x00000010;
                        }
                        result.payload_ = payload_;
                        if ((from_bitField0_ & 0x00000020) == 0x00000020) {
                            to_bitField0_ |= 0x00000020;
                        }
                        result.metric_ = metric_;
                        if ((from_bitField0_ & 0x00000040) == 0x00000040) {
                            to_bitField0_ |= 0x00000040;
                        }
                        result.eventList_ = eventList_;
                        result.bitField0_ = to_bitField0_;
                        return result;
                    }

                    /**
                     * Scalars and the enum overwrite through their setters, strings copy raw
                     * objects, and Metric and EventList merge through their builders.
                     */
                    public EventRecordBuilder mergeFrom(EventRecord other) {
                        if (other == EventRecord.getDefaultInstance())
                            return this;
                        if (other.hasSessionNumber()) {
                            setSessionNumber(other.getSessionNumber());
                        }
                        if (other.hasTimestamp()) {
                            setTimestamp(other.getTimestamp());
                        }
                        if (other.hasEventType()) {
                            setEventType(other.getEventType());
                        }
                        if (other.hasAction()) {
                            bitField0_ |= 0x00000008;
                            action_ = other.action_;
                        }
                        if (other.hasPayload()) {
                            bitField0_ |= 0x00000010;
                            payload_ = other.payload_;
                        }
                        if (other.hasMetric()) {
                            mergeMetric(other.getMetric());
                        }
                        if (other.hasEventList()) {
                            mergeEventList(other.getEventList());
                        }
                        return this;
                    }

                    /**
                     * Parses one EventRecord and merges it; partial fields are merged on error
                     * before the rethrow.
                     */
                    public EventRecordBuilder mergeFromStream(ProtoInput input,
                                                              ProtoExtensions extensionRegistry)
                            throws IOException {
                        EventRecord parsedMessage = null;
                        try {
                            parsedMessage = EventRecord.PARSER.parsePartialFrom(input, extensionRegistry);
                        } catch (ProtoParseException e) {
                            parsedMessage = (EventRecord) e.getUnfinishedMessage();
                            throw e;
                        } finally {
                            if (parsedMessage != null) {
                                mergeFrom(parsedMessage);
                            }
                        }
                        return this;
                    }

                    /**
                     * Sets presence even for 0, so a zero session number satisfies isInitialized.
                     */
                    public EventRecordBuilder setSessionNumber(long value) {
                        bitField0_ |= 0x00000001;
                        sessionNumber_ = value;
                        return this;
                    }

                    public EventRecordBuilder setTimestamp(long value) {
                        bitField0_ |= 0x00000002;
                        timestamp_ = value;
                        return this;
                    }

                    /**
                     * A null enum is rejected; otherwise bit 0x4 marks the type present.
                     */
                    public EventRecordBuilder setEventType(EventType value) {
                        if (value == null) {
                            throw new NullPointerException();
                        }
                        bitField0_ |= 0x00000004;
                        eventType_ = value;
                        return this;
                    }

                    /**
                     * Null is rejected; the String is stored and converted only when a built
                     * record's getAction first reads it.
                     */
                    public EventRecordBuilder setAction(String value) {
                        if (value == null) {
                            throw new NullPointerException();
                        }
                        bitField0_ |= 0x00000008;
                        action_ = value;
                        return this;
                    }

                    public EventRecordBuilder setPayload(String value) {
                        if (value == null) {
                            throw new NullPointerException();
                        }
                        bitField0_ |= 0x00000010;
                        payload_ = value;
                        return this;
                    }

                    public EventRecordBuilder setMetric(Metric value) {
                        if (value == null) {
                            throw new NullPointerException();
                        }
                        metric_ = value;

                        bitField0_ |= 0x00000020;
                        return this;
                    }

                    /**
                     * A stored Metric that is not the default is merged, so its lon and lat
                     * survive when the value sets only speed; otherwise the value replaces it.
                     */
                    public EventRecordBuilder mergeMetric(Metric value) {
                        if (((bitField0_ & 0x00000020) == 0x00000020) &&
                                metric_ != Metric.getDefaultInstance()) {
                            metric_ =
                                    Metric.newBuilder(metric_).mergeFrom(value).buildPartial();
                        } else {
                            metric_ = value;
                        }

                        bitField0_ |= 0x00000020;
                        return this;
                    }

                    public EventRecordBuilder setEventList(EventList value) {
                        if (value == null) {
                            throw new NullPointerException();
                        }
                        eventList_ = value;

                        bitField0_ |= 0x00000040;
                        return this;
                    }

                    /**
                     * A stored EventList that is not the default is merged, which merges Timing
                     * and appends AppInfo entries; otherwise the value replaces it.
                     */
                    public EventRecordBuilder mergeEventList(EventList value) {
                        if (((bitField0_ & 0x00000040) == 0x00000040) &&
                                eventList_ != EventList.getDefaultInstance()) {
                            eventList_ =
                                    EventList.newBuilder(eventList_).mergeFrom(value).buildPartial();
                        } else {
                            eventList_ = value;
                        }

                        bitField0_ |= 0x00000040;
                        return this;
                    }
                }

                /**
                 * Event kinds with wire numbers 1 to 9. No constant has 0, so forNumber(0) returns
                 * null.
                 */
                public enum EventType {
                    EVENT_INIT(1),
                    EVENT_START(2),
                    EVENT_CRASH(3),
                    EVENT_CLIENT(4),
                    EVENT_REFERRER(5),
                    EVENT_ERROR(6),
                    EVENT_ALIVE(7),
                    EVENT_IDENTITY(8),
                    EVENT_AD_CLICK(9);

                    /**
                     * Wire number fixed by the constructor argument and returned by getNumber.
                     */
                    private final int value;

                    public final int getNumber() {
                        return value;
                    }

                    /**
                     * The switch maps each known number to its constant; any other value, negative
                     * ones included, gives null, which the parser treats as unknown.
                     */
                    public static EventType forNumber(int value) {
                        EventType result;
                        switch (value) {
                            case 1: result = EVENT_INIT; break;
                            case 2: result = EVENT_START; break;
                            case 3: result = EVENT_CRASH; break;
                            case 4: result = EVENT_CLIENT; break;
                            case 5: result = EVENT_REFERRER; break;
                            case 6: result = EVENT_ERROR; break;
                            case 7: result = EVENT_ALIVE; break;
                            case 8: result = EVENT_IDENTITY; break;
                            case 9: result = EVENT_AD_CLICK; break;
                            default: result = null; break;
                        }
                        return result;
                    }

                    EventType(int value) {
                        this.value = value;
                    }
                }
            }

            /**
             * Fields: 1 a Header, 2 the locale bytes, 4 a Connection. Header and locale are
             * required and the header must pass its check; the Connection is checked only when
             * present.
             */
            public static final class NetworkInfo extends ProtoMessage {
                private static final long serialVersionUID = 0L;
                public static MessageParser<NetworkInfo> PARSER = new AbstractMessageParser() {
                    @Override
                    public Object parsePartialFrom(ProtoInput input, ProtoExtensions extensionRegistry)
                            throws ProtoParseException {
                        return new NetworkInfo(input, extensionRegistry);
                    }
                };
                private static final NetworkInfo DEFAULT_INSTANCE = new NetworkInfo((byte) 0);
                private byte memoizedIsInitialized = -1;
                private int memoizedSerializedSize = -1;
                /**
                 * Default Header instance until field 1 is read or set.
                 */
                private Header header_;
                private int bitField0_;
                private Object locale_;
                private Connection connection_;

                static {
                    DEFAULT_INSTANCE.initFields();
                }

                private NetworkInfo() {
                    super((byte) 0);
                }

                private NetworkInfo(byte noInit) {}

                public static NetworkInfo getDefaultInstance() {
                    return DEFAULT_INSTANCE;
                }

                /**
                 * Tags 10, 18 and 34 are fields 1, 2 and 4, all length-delimited; tag 26, which
                 * would be field 3, goes to parseUnknownField.
                 */
                private NetworkInfo(ProtoInput inputStream,
                                     ProtoExtensions extensionRegistry) throws ProtoParseException {
                    initFields();
                    try {
                        boolean done = false;
                        while (!done) {
                            int tag = inputStream.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 10: {
                                    Header.HeaderBuilder subBuilder = null;
                                    // A repeated header is merged into the earlier one rather than
                                    // replacing it.
                                    if ((bitField0_ & 0x00000001) == 0x00000001) {
                                        subBuilder = header_.toBuilder();
                                    }
                                    header_ = inputStream.readMessage(Header.PARSER, extensionRegistry);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(header_);
                                        header_ = subBuilder.buildPartial();
                                    }
                                    bitField0_ |= 0x00000001;
                                    break;
                                }
                                // A repeated locale overwrites, so the last one wins.
                                case 18:
                                    bitField0_ |= 0x00000002;
                                    locale_ = inputStream.readBytes();
                                    break;
                                case 34: {
                                    Connection.ConnectionBuilder subBuilder = null;
                                    // A repeated Connection merges: a later one carrying only
                                    // CellInfo keeps the earlier kind.
                                    if ((bitField0_ & 0x00000004) == 0x00000004) {
                                        subBuilder = connection_.toBuilder();
                                    }
                                    connection_ = inputStream.readMessage(Connection.PARSER, extensionRegistry);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(connection_);
                                        connection_ = subBuilder.buildPartial();
                                    }
                                    bitField0_ |= 0x00000004;
                                    break;
                                }
                                default:
                                    if (!parseUnknownField(inputStream, tag)) {
                                        done = true;
                                    }
                                    break;
                            }
                        }
                    } catch (ProtoParseException e) {
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e) {
                        throw new ProtoParseException(e.getMessage()).setUnfinishedMessage(this);
                    }
                }

                public boolean hasHeader() {
                    return (bitField0_ & 0x00000001) == 0x00000001;
                }

                public Header getHeader() {
                    return header_;
                }

                public boolean hasLocale() {
                    return (bitField0_ & 0x00000002) == 0x00000002;
                }

                /**
                 * Lazy conversion of the locale: a String becomes ProtoBytes once and is cached
                 * back.
                 */
                public ProtoBytes getLocale() {
                    Object ref = locale_;
                    if (ref instanceof String) {
                        final ProtoBytes bytes = ProtoBytes.fromString((String) ref);
                        locale_ = bytes;
                        return bytes;
                    } else {
                        return (ProtoBytes) ref;
                    }
                }

                public boolean hasConnection() {
                    return (bitField0_ & 0x00000004) == 0x00000004;
                }

                public Connection getConnection() {
                    return connection_;
                }

                /**
                 * Defaults for absent fields; the presence bits stay clear.
                 */
                private void initFields() {
                    header_ = Header.getDefaultInstance();
                    locale_ = "";
                    connection_ = Connection.getDefaultInstance();
                }

                /**
                 * Checks header presence, locale presence and header validity, then the Connection
                 * if present, caching the first failure.
                 */
                public final boolean isInitialized() {
                    byte isInitialized = memoizedIsInitialized;
                    if (isInitialized == 1) return true;
                    if (isInitialized == 0) return false;

                    if (!hasHeader()) {
                        memoizedIsInitialized = 0;
                        return false;
                    }
                    if (!hasLocale()) {
                        memoizedIsInitialized = 0;
                        return false;
                    }
                    if (!getHeader().isInitialized()) {
                        memoizedIsInitialized = 0;
                        return false;
                    }
                    if (hasConnection()) {
                        if (!getConnection().isInitialized()) {
                            memoizedIsInitialized = 0;
                            return false;
                        }
                    }
                    memoizedIsInitialized = 1;
                    return true;
                }

                @Override
                public void writeTo(ProtoOutput output) throws IOException {
                    // Fills the size cache, then writes fields 1, 2 and 4 in ascending order.
                    getSerializedSize();
                    if ((bitField0_ & 0x00000001) == 0x00000001) {
                        output.writeMessage(1, header_);
                    }
                    if ((bitField0_ & 0x00000002) == 0x00000002) {
                        output.writeBytes(2, getLocale());
                    }
                    if ((bitField0_ & 0x00000004) == 0x00000004) {
                        output.writeMessage(4, connection_);
                    }
                }

                @Override
                public int getSerializedSize() {
                    // Returns the cached size after the first call; the first call also converts a
                    // set String locale to ProtoBytes.
                    int size = memoizedSerializedSize;
                    if (size != -1) return size;

                    size = 0;
                    if ((bitField0_ & 0x00000001) == 0x00000001) {
                        size += ProtoOutput.computeMessageSize(1, header_);
                    }
                    if ((bitField0_ & 0x00000002) == 0x00000002) {
                        size += ProtoOutput.computeBytesSize(2, getLocale());
                    }
                    if ((bitField0_ & 0x00000004) == 0x00000004) {
                        size += ProtoOutput.computeMessageSize(4, connection_);
                    }
                    memoizedSerializedSize = size;
                    return size;
                }

                @Override
                protected Object writeReplace() throws ObjectStreamException {
                    return super.writeReplace();
                }

                public static NetworkInfoBuilder newBuilder() {
                    return new NetworkInfoBuilder();
                }

                /**
                 * Used by EventEntryBuilder.mergeNetworkInfo to combine a stored NetworkInfo with
                 * a new one.
                 */
                public static NetworkInfoBuilder newBuilder(NetworkInfo prototype) {
                    return new NetworkInfoBuilder().mergeFrom(prototype);
                }

                /**
                 * Used by EventEntry's parser when field 2 repeats.
                 */
                public NetworkInfoBuilder toBuilder() {
                    return new NetworkInfoBuilder().mergeFrom(this);
                }

                /**
                 * Builder for NetworkInfo. Its bits match the message's one to one.
                 */
                public static final class NetworkInfoBuilder extends ProtoMessage.Builder {
                    private int bitField0_;
                    private Header header_ = Header.getDefaultInstance();
                    private Object locale_ = "";
                    private Connection connection_ = Connection.getDefaultInstance();

                    @Override
                    public ProtoMessageBase.Builder copyBaseBuilder() {
                        return copy();
                    }

                    @Override
                    public ProtoMessageBase.Builder mergeFromInput(ProtoInput input, ProtoExtensions extensionRegistry)
                            throws IOException {
                        return mergeFromStream(input, extensionRegistry);
                    }

                    @Override
                    public ProtoMessage.Builder copyBuilder() {
                        return copy();
                    }

                    @Override
                    public MessageApi buildPartialMessage() {
                        return buildPartial();
                    }

                    @Override
                    public Object clone() throws CloneNotSupportedException {
                        return copy();
                    }

                    private NetworkInfoBuilder() {}

                    /**
                     * Copies through buildPartial and mergeFrom; the header and connection objects
                     * are shared by both builders.
                     */
                    public NetworkInfoBuilder copy() {
                        return new NetworkInfoBuilder().mergeFrom(buildPartial());
                    }

                    /**
                     * Fails when the header or locale is missing or the header lacks its own
                     * required fields.
                     */
                    public NetworkInfo build() {
                        NetworkInfo result = buildPartial();
                        if (!result.isInitialized()) {
                            throw new MessageNotInitializedException();
                        }
                        return result;
                    }

                    /**
                     * Maps bits 0x1, 0x2 and 0x4 one to one and hands over all three values.
                     */
                    public NetworkInfo buildPartial() {
                        NetworkInfo result = new NetworkInfo();
                        int from_bitField0_ = bitField0_;
                        int to_bitField0_ = 0;
                        if ((from_bitField0_ & 0x00000001) == 0x00000001) {
                            to_bitField0_ |= 0x00000001;
                        }
                        result.header_ = header_;
                        if ((from_bitField0_ & 0x00000002) == 0x00000002) {
                            to_bitField0_ |= 0x00000002;
                        }
                        result.locale_ = locale_;
                        if ((from_bitField0_ & 0x00000004) == 0x00000004) {
                            to_bitField0_ |= 0x00000004;
                        }
                        result.connection_ = connection_;
                        result.bitField0_ = to_bitField0_;
                        return result;
                    }

                    /**
                     * Merges the header and connection through their merge methods; the locale is
                     * copied as a raw String or ProtoBytes.
                     */
                    public NetworkInfoBuilder mergeFrom(NetworkInfo other) {
                        if (other == NetworkInfo.getDefaultInstance())
                            return this;
                        if (other.hasHeader()) {
                            mergeHeader(other.getHeader());
                        }
                        if (other.hasLocale()) {
                            bitField0_ |= 0x00000002;
                            locale_ = other.locale_;
                        }
                        if (other.hasConnection()) {
                            mergeConnection(other.getConnection());
                        }
                        return this;
                    }

                    /**
                     * Parses one NetworkInfo and merges it, keeping partial fields on error.
                     */
                    public NetworkInfoBuilder mergeFromStream(ProtoInput input,
                                                              ProtoExtensions extensionRegistry)
                            throws IOException {
                        NetworkInfo parsedMessage = null;
                        try {
                            parsedMessage = NetworkInfo.PARSER.parsePartialFrom(input, extensionRegistry);
                        } catch (ProtoParseException e) {
                            parsedMessage = (NetworkInfo) e.getUnfinishedMessage();
                            throw e;
                        } finally {
                            if (parsedMessage != null) {
                                mergeFrom(parsedMessage);
                            }
                        }
                        return this;
                    }

                    /**
                     * Replaces the header outright after a null check.
                     */
                    public NetworkInfoBuilder setHeader(Header value) {
                        if (value == null) {
                            throw new NullPointerException();
                        }
                        header_ = value;

                        bitField0_ |= 0x00000001;
                        return this;
                    }

                    /**
                     * A stored non-default header is merged, so setting only the offset keeps the
                     * stored timestamp; otherwise the value replaces it.
                     */
                    public NetworkInfoBuilder mergeHeader(Header value) {
                        if (((bitField0_ & 0x00000001) == 0x00000001) &&
                                header_ != Header.getDefaultInstance()) {
                            header_ =
                                    Header.newBuilder(header_).mergeFrom(value).buildPartial();
                        } else {
                            header_ = value;
                        }

                        bitField0_ |= 0x00000001;
                        return this;
                    }

                    /**
                     * Null is rejected; the String is converted when a built message reads it.
                     */
                    public NetworkInfoBuilder setLocale(String value) {
                        if (value == null) {
                            throw new NullPointerException();
                        }
                        bitField0_ |= 0x00000002;
                        locale_ = value;
                        return this;
                    }

                    /**
                     * Replaces the connection outright after a null check.
                     */
                    public NetworkInfoBuilder setConnection(Connection value) {
                        if (value == null) {
                            throw new NullPointerException();
                        }
                        connection_ = value;

                        bitField0_ |= 0x00000004;
                        return this;
                    }

                    /**
                     * Merges with a stored non-default Connection through its builder; otherwise
                     * the value replaces it.
                     */
                    public NetworkInfoBuilder mergeConnection(Connection value) {
                        if (((bitField0_ & 0x00000004) == 0x00000004) &&
                                connection_ != Connection.getDefaultInstance()) {
                            connection_ =
                                    Connection.newBuilder(connection_).mergeFrom(value).buildPartial();
                        } else {
                            connection_ = value;
                        }

                        bitField0_ |= 0x00000004;
                        return this;
                    }
                }

                /**
                 * Field 1 is an enum ConnectionKind and field 2 a CellInfo. Only the kind is
                 * required.
                 */
                public static final class Connection extends ProtoMessage {
                    private static final long serialVersionUID = 0L;
                    public static MessageParser<Connection> PARSER = new AbstractMessageParser() {
                        @Override
                        public Object parsePartialFrom(ProtoInput input, ProtoExtensions extensionRegistry)
                                throws ProtoParseException {
                            return new Connection(input, extensionRegistry);
                        }
                    };
                    private static final Connection DEFAULT_INSTANCE = new Connection((byte) 0);
                    private byte memoizedIsInitialized = -1;
                    private int memoizedSerializedSize = -1;
                    /**
                     * Presence bits: 0x1 kind, 0x2 cellInfo.
                     */
                    private int bitField0_;
                    private ConnectionKind kind_;
                    private CellInfo cellInfo_;

                    static {
                        DEFAULT_INSTANCE.initFields();
                    }

                    private Connection() {
                        super((byte) 0);
                    }

                    private Connection(byte noInit) {}

                    public static Connection getDefaultInstance() {
                        return DEFAULT_INSTANCE;
                    }

                    /**
                     * Tag 8 is field 1 as a varint enum and tag 18 is field 2 as a nested message.
                     */
                    private Connection(ProtoInput inputStream,
                                       ProtoExtensions extensionRegistry) throws ProtoParseException {
                        initFields();
                        try {
                            boolean done = false;
                            while (!done) {
                                int tag = inputStream.readTag();
                                switch (tag) {
                                    case 0:
                                        done = true;
                                        break;
                                    case 8: {
                                        // forNumber accepts 0 and 1 only. Any other number, such
                                        // as 2, is dropped, hasKind stays false and isInitialized
                                        // then fails.
                                        int rawValue = inputStream.readEnum();
                                        ConnectionKind value = ConnectionKind.forNumber(rawValue);
                                        if (value != null) {
                                            bitField0_ |= 0x00000001;
                                            kind_ = value;
                                        }
                                        break;
                                    }
                                    case 18: {
                                        CellInfo.CellInfoBuilder subBuilder = null;
                                        // A repeated CellInfo is merged into the earlier one.
                                        if ((bitField0_ & 0x00000002) == 0x00000002) {
                                            subBuilder = cellInfo_.toBuilder();
                                        }
                                        cellInfo_ = inputStream.readMessage(CellInfo.PARSER, extensionRegistry);
                                        if (subBuilder != null) {
                                            subBuilder.mergeFrom(cellInfo_);
                                            cellInfo_ = subBuilder.buildPartial();
                                        }
                                        bitField0_ |= 0x00000002;
                                        break;
                                    }
                                    default:
                                        if (!parseUnknownField(inputStream, tag)) {
                                            done = true;
                                        }
                                        break;
                                }
                            }
                        } catch (ProtoParseException e) {
                            throw e.setUnfinishedMessage(this);
                        } catch (IOException e) {
                            throw new ProtoParseException(e.getMessage()).setUnfinishedMessage(this);
                        }
                    }

                    public boolean hasKind() {
                        return (bitField0_ & 0x00000001) == 0x00000001;
                    }

                    public ConnectionKind getKind() {
                        return kind_;
                    }

                    public boolean hasCellInfo() {
                        return (bitField0_ & 0x00000002) == 0x00000002;
                    }

                    public CellInfo getCellInfo() {
                        return cellInfo_;
                    }

                    /**
                     * CONN_CELL is the default and also the constant for wire value 0, so getKind
                     * alone cannot tell unset from an explicit 0; hasKind can.
                     */
                    private void initFields() {
                        kind_ = ConnectionKind.CONN_CELL;
                        cellInfo_ = CellInfo.getDefaultInstance();
                    }

                    /**
                     * Only the kind is checked; CellInfo is not, and its own check would pass for
                     * any instance.
                     */
                    public final boolean isInitialized() {
                        byte isInitialized = memoizedIsInitialized;
                        if (isInitialized == 1) return true;
                        if (isInitialized == 0) return false;

                        if (!hasKind()) {
                            memoizedIsInitialized = 0;
                            return false;
                        }
                        memoizedIsInitialized = 1;
                        return true;
                    }

                    @Override
                    public void writeTo(ProtoOutput output) throws IOException {
                        getSerializedSize();
                        if ((bitField0_ & 0x00000001) == 0x00000001) {
                            // Writes the enum's number, 0 or 1.
                            output.writeEnum(1, kind_.getNumber());
                        }
                        if ((bitField0_ & 0x00000002) == 0x00000002) {
                            output.writeMessage(2, cellInfo_);
                        }
                    }

                    @Override
                    public int getSerializedSize() {
                        int size = memoizedSerializedSize;
                        if (size != -1) return size;

                        size = 0;
                        if ((bitField0_ & 0x00000001) == 0x00000001) {
                            // Sized from the same number that writeTo writes.
                            size += ProtoOutput.computeEnumSize(1, kind_.getNumber());
                        }
                        if ((bitField0_ & 0x00000002) == 0x00000002) {
                            size += ProtoOutput.computeMessageSize(2, cellInfo_);
                        }
                        memoizedSerializedSize = size;
                        return size;
                    }

                    @Override
                    protected Object writeReplace() throws ObjectStreamException {
                        return super.writeReplace();
                    }

                    public static ConnectionBuilder newBuilder() {
                        return new ConnectionBuilder();
                    }

                    /**
                     * Used by NetworkInfoBuilder.mergeConnection.
                     */
                    public static ConnectionBuilder newBuilder(Connection prototype) {
                        return new ConnectionBuilder().mergeFrom(prototype);
                    }

                    /**
                     * Used by NetworkInfo's parser when field 4 repeats.
                     */
                    public ConnectionBuilder toBuilder() {
                        return new ConnectionBuilder().mergeFrom(this);
                    }

                    /**
                     * Builder bits 0x1 kind and 0x2 cellInfo, the same as the message; kind starts
                     * as CONN_CELL.
                     */
                    public static final class ConnectionBuilder extends ProtoMessage.Builder {
                        private int bitField0_;
                        private ConnectionKind kind_ = ConnectionKind.CONN_CELL;
                        private CellInfo cellInfo_ = CellInfo.getDefaultInstance();

                        @Override
                        public ProtoMessageBase.Builder copyBaseBuilder() {
                            return copy();
                        }

                        @Override
                        public ProtoMessageBase.Builder mergeFromInput(ProtoInput input, ProtoExtensions extensionRegistry)
                                throws IOException {
                            return mergeFromStream(input, extensionRegistry);
                        }

                        @Override
                        public ProtoMessage.Builder copyBuilder() {
                            return copy();
                        }

                        @Override
                        public MessageApi buildPartialMessage() {
                            return buildPartial();
                        }

                        @Override
                        public Object clone() throws CloneNotSupportedException {
                            return copy();
                        }

                        private ConnectionBuilder() {}

                        public ConnectionBuilder copy() {
                            return new ConnectionBuilder().mergeFrom(buildPartial());
                        }

                        public Connection build() {
                            Connection result = buildPartial();
                            if (!result.isInitialized()) {
                                throw new MessageNotInitializedException();
                            }
                            return result;
                        }

                        /**
                         * Maps both bits one to one and hands over the values.
                         */
                        public Connection buildPartial() {
                            Connection result = new Connection();
                            int from_bitField0_ = bitField0_;
                            int to_bitField0_ = 0;
                            if ((from_bitField0_ & 0x00000001) == 0x00000001) {
                                to_bitField0_ |= 0x00000001;
                            }
                            result.kind_ = kind_;
                            if ((from_bitField0_ & 0x00000002) == 0x00000002) {
                                to_bitField0_ |= 0x00000002;
                            }
                            result.cellInfo_ = cellInfo_;
                            result.bitField0_ = to_bitField0_;
                            return result;
                        }

                        /**
                         * Overwrites the kind through setKind and merges CellInfo through
                         * mergeCellInfo.
                         */
                        public ConnectionBuilder mergeFrom(Connection other) {
                            if (other == Connection.getDefaultInstance())
                                return this;
                            if (other.hasKind()) {
                                setKind(other.getKind());
                            }
                            if (other.hasCellInfo()) {
                                mergeCellInfo(other.getCellInfo());
                            }
                            return this;
                        }

                        public ConnectionBuilder mergeFromStream(ProtoInput input, ProtoExtensions extensionRegistry)
                                throws IOException {
                            Connection parsedMessage = null;
                            try {
                                parsedMessage = Connection.PARSER.parsePartialFrom(input, extensionRegistry);
                            } catch (ProtoParseException e) {
                                parsedMessage = (Connection) e.getUnfinishedMessage();
                                throw e;
                            } finally {
                                if (parsedMessage != null) {
                                    mergeFrom(parsedMessage);
                                }
                            }
                            return this;
                        }

                        /**
                         * Null is rejected; otherwise bit 0x1 marks the kind present.
                         */
                        public ConnectionBuilder setKind(ConnectionKind value) {
                            if (value == null) {
                                throw new NullPointerException();
                            }
                            bitField0_ |= 0x00000001;
                            kind_ = value;
                            return this;
                        }

                        public ConnectionBuilder setCellInfo(CellInfo value) {
                            if (value == null) {
                                throw new NullPointerException();
                            }
                            cellInfo_ = value;

                            bitField0_ |= 0x00000002;
                            return this;
                        }

                        /**
                         * A stored non-default CellInfo is merged field by field; otherwise the
                         * value replaces it.
                         */
                        public ConnectionBuilder mergeCellInfo(CellInfo value) {
                            if (((bitField0_ & 0x00000002) == 0x00000002) &&
                                    cellInfo_ != CellInfo.getDefaultInstance()) {
                                cellInfo_ =
                                        CellInfo.newBuilder(cellInfo_).mergeFrom(value).buildPartial();
                            } else {
                                cellInfo_ = value;
                            }

                            bitField0_ |= 0x00000002;
                            return this;
                        }
                    }

                    /**
                     * Fields 1 netType bytes, 2 countryCode, 3 operatorId and 5 lac, all int32;
                     * none is required.
                     */
                    public static final class CellInfo extends ProtoMessage {
                        private static final long serialVersionUID = 0L;
                        public static MessageParser<CellInfo> PARSER = new AbstractMessageParser() {
                            @Override
                            public Object parsePartialFrom(ProtoInput input, ProtoExtensions extensionRegistry)
                                    throws ProtoParseException {
                                return new CellInfo(input);
                            }
                        };
                        private static final CellInfo DEFAULT_INSTANCE = new CellInfo((byte) 0);
                        private byte memoizedIsInitialized = -1;
                        private int memoizedSerializedSize = -1;
                        private int bitField0_;
                        private Object netType_;
                        private int countryCode_;
                        private int operatorId_;
                        private int lac_;

                        static {
                            DEFAULT_INSTANCE.initFields();
                        }

                        private CellInfo() {
                            super((byte) 0);
                        }

                        private CellInfo(byte noInit) {}

                        public static CellInfo getDefaultInstance() {
                            return DEFAULT_INSTANCE;
                        }

                        /**
                         * Tags 10, 16, 24 and 40 are field 1 length-delimited and fields 2, 3 and
                         * 5 as varints; tag 32, which would be field 4, goes to parseUnknownField.
                         */
                        private CellInfo(ProtoInput inputStream) throws ProtoParseException {
                            initFields();
                            try {
                                boolean done = false;
                                while (!done) {
                                    int tag = inputStream.readTag();
                                    switch (tag) {
                                        case 0:
                                            done = true;
                                            break;
                                        case 10:
                                            bitField0_ |= 0x00000001;
                                            netType_ = inputStream.readBytes();
                                            break;
                                        case 16:
                                            bitField0_ |= 0x00000002;
                                            countryCode_ = inputStream.readInt32();
                                            break;
                                        case 24:
                                            bitField0_ |= 0x00000004;
                                            operatorId_ = inputStream.readInt32();
                                            break;
                                        // 40 = 5 × 8 + 0.
                                        case 40:
                                            bitField0_ |= 0x00000008;
                                            lac_ = inputStream.readInt32();
                                            break;
                                        default:
                                            if (!parseUnknownField(inputStream, tag)) {
                                                done = true;
                                            }
                                            break;
                                    }
                                }
                            } catch (ProtoParseException e) {
                                throw e.setUnfinishedMessage(this);
                            } catch (IOException e) {
                                throw new ProtoParseException(e.getMessage()).setUnfinishedMessage(this);
                            }
                        }

                        public boolean hasNetType() {
                            return (bitField0_ & 0x00000001) == 0x00000001;
                        }

                        /**
                         * Lazy conversion of netType: a String becomes ProtoBytes once and is
                         * cached back.
                         */
                        public ProtoBytes getNetType() {
                            Object ref = netType_;
                            if (ref instanceof String) {
                                final ProtoBytes bytes = ProtoBytes.fromString((String) ref);
                                netType_ = bytes;
                                return bytes;
                            } else {
                                return (ProtoBytes) ref;
                            }
                        }

                        public boolean hasCountryCode() {
                            return (bitField0_ & 0x00000002) == 0x00000002;
                        }

                        public int getCountryCode() {
                            return countryCode_;
                        }

                        public boolean hasOperatorId() {
                            return (bitField0_ & 0x00000004) == 0x00000004;
                        }

                        public int getOperatorId() {
                            return operatorId_;
                        }

                        public boolean hasLac() {
                            return (bitField0_ & 0x00000008) == 0x00000008;
                        }

                        public int getLac() {
                            return lac_;
                        }

                        private void initFields() {
                            netType_ = "";
                            countryCode_ = 0;
                            operatorId_ = 0;
                            lac_ = 0;
                        }

                        /**
                         * Nothing is required, so this caches 1 and returns true for every
                         * instance.
                         */
                        public final boolean isInitialized() {
                            byte isInitialized = memoizedIsInitialized;
                            if (isInitialized == 1) return true;
                            if (isInitialized == 0) return false;

                            memoizedIsInitialized = 1;
                            return true;
                        }

                        @Override
                        public void writeTo(ProtoOutput output) throws IOException {
                            // Fills the size cache, then writes fields 1, 2, 3 and 5 in order.
                            getSerializedSize();
                            if ((bitField0_ & 0x00000001) == 0x00000001) {
                                output.writeBytes(1, getNetType());
                            }
                            if ((bitField0_ & 0x00000002) == 0x00000002) {
                                output.writeInt32(2, countryCode_);
                            }
                            if ((bitField0_ & 0x00000004) == 0x00000004) {
                                output.writeInt32(3, operatorId_);
                            }
                            if ((bitField0_ & 0x00000008) == 0x00000008) {
                                output.writeInt32(5, lac_);
                            }
                        }

                        @Override
                        public int getSerializedSize() {
                            // Returns the cached size after the first call; the int32 fields use
                            // the same functions as writeTo.
                            int size = memoizedSerializedSize;
                            if (size != -1) return size;

                            size = 0;
                            if ((bitField0_ & 0x00000001) == 0x00000001) {
                                size += ProtoOutput.computeBytesSize(1, getNetType());
                            }
                            if ((bitField0_ & 0x00000002) == 0x00000002) {
                                size += ProtoOutput.computeInt32Size(2, countryCode_);
                            }
                            if ((bitField0_ & 0x00000004) == 0x00000004) {
                                size += ProtoOutput.computeInt32Size(3, operatorId_);
                            }
                            if ((bitField0_ & 0x00000008) == 0x00000008) {
                                size += ProtoOutput.computeInt32Size(5, lac_);
                            }
                            memoizedSerializedSize = size;
                            return size;
                        }

                        @Override
                        protected Object writeReplace() throws ObjectStreamException {
                            return super.writeReplace();
                        }

                        public static CellInfoBuilder newBuilder() {
                            return new CellInfoBuilder();
                        }

                        /**
                         * Used by ConnectionBuilder.mergeCellInfo.
                         */
                        public static CellInfoBuilder newBuilder(CellInfo prototype) {
                            return new CellInfoBuilder().mergeFrom(prototype);
                        }

                        /**
                         * Used by Connection's parser when field 2 repeats.
                         */
                        public CellInfoBuilder toBuilder() {
                            return new CellInfoBuilder().mergeFrom(this);
                        }

                        /**
                         * Builder with the message's bit layout: 0x1 netType, 0x2 countryCode, 0x4
                         * operatorId, 0x8 lac.
                         */
                        public static final class CellInfoBuilder extends ProtoMessage.Builder {
                            private int bitField0_;
                            private int countryCode_;
                            private int operatorId_;
                            private int lac_;
                            private Object netType_ = "";

                            @Override
                            public ProtoMessageBase.Builder copyBaseBuilder() {
                                return copy();
                            }

                            @Override
                            public ProtoMessageBase.Builder mergeFromInput(ProtoInput input, ProtoExtensions extensionRegistry)
                                    throws IOException {
                                return mergeFromStream(input, extensionRegistry);
                            }

                            @Override
                            public ProtoMessage.Builder copyBuilder() {
                                return copy();
                            }

                            @Override
                            public MessageApi buildPartialMessage() {
                                return buildPartial();
                            }

                            @Override
                            public Object clone() throws CloneNotSupportedException {
                                return copy();
                            }

                            private CellInfoBuilder() {}

                            public CellInfoBuilder copy() {
                                return new CellInfoBuilder().mergeFrom(buildPartial());
                            }

                            public CellInfo build() {
                                CellInfo result = buildPartial();
                                if (!result.isInitialized()) {
                                    throw new MessageNotInitializedException();
                                }
                                return result;
                            }

                            /**
                             * Maps all four bits one to one and hands over the values.
                             */
                            public CellInfo buildPartial() {
                                CellInfo result = new CellInfo();
                                int from_bitField0_ = bitField0_;
                                int to_bitField0_ = 0;
                                if ((from_bitField0_ & 0x00000001) == 0x00000001) {
                                    to_bitField0_ |= 0x00000001;
                                }
                                result.netType_ = netType_;
                                if ((from_bitField0_ & 0x00000002) == 0x00000002) {
                                    to_bitField0_ |= 0x00000002;
                                }
                                result.countryCode_ = countryCode_;
                                if ((from_bitField0_ & 0x00000004) == 0x00000004) {
                                    to_bitField0_ |= 0x00000004;
                                }
                                result.operatorId_ = operatorId_;
                                if ((from_bitField0_ & 0x00000008) == 0x00000008) {
                                    to_bitField0_ |= 0x00000008;
                                }
                                result.lac_ = lac_;
                                result.bitField0_ = to_bitField0_;
                                return result;
                            }

                            /**
                             * Copies netType as a raw object and overwrites the ints through their
                             * setters, but only for fields the other message marks present.
                             */
                            public CellInfoBuilder mergeFrom(CellInfo other) {
                                if (other == CellInfo.getDefaultInstance())
                                    return this;
                                if (other.hasNetType()) {
                                    bitField0_ |= 0x00000001;
                                    netType_ = other.netType_;
                                }
                                if (other.hasCountryCode()) {
                                    setCountryCode(other.getCountryCode());
                                }
                                if (other.hasOperatorId()) {
                                    setOperatorId(other.getOperatorId());
                                }
                                if (other.hasLac()) {
                                    setLac(other.getLac());
                                }
                                return this;
                            }

                            public CellInfoBuilder mergeFromStream(ProtoInput input, ProtoExtensions extensionRegistry)
                                    throws IOException {
                                CellInfo parsedMessage = null;
                                try {
                                    parsedMessage = CellInfo.PARSER.parsePartialFrom(input, extensionRegistry);
                                } catch (ProtoParseException e) {
                                    parsedMessage = (CellInfo) e.getUnfinishedMessage();
                                    throw e;
                                } finally {
                                    if (parsedMessage != null) {
                                        mergeFrom(parsedMessage);
                                    }
                                }
                                return this;
                            }

                            /**
                             * Null is rejected; the String is converted when a built message reads
                             * it.
                             */
                            public CellInfoBuilder setNetType(String value) {
                                if (value == null) {
                                    throw new NullPointerException();
                                }
                                bitField0_ |= 0x00000001;
                                netType_ = value;
                                return this;
                            }

                            /**
                             * Each int setter marks presence even for 0, so a zero is still
                             * written.
                             */
                            public CellInfoBuilder setCountryCode(int value) {
                                bitField0_ |= 0x00000002;
                                countryCode_ = value;
                                return this;
                            }

                            public CellInfoBuilder setOperatorId(int value) {
                                bitField0_ |= 0x00000004;
                                operatorId_ = value;
                                return this;
                            }

                            public CellInfoBuilder setLac(int value) {
                                bitField0_ |= 0x00000008;
                                lac_ = value;
                                return this;
                            }
                        }
                    }

                    /**
                     * Two kinds with wire numbers 0 and 1; CONN_CELL is both wire value 0 and the
                     * default.
                     */
                    public enum ConnectionKind {
                        CONN_CELL(0),
                        CONN_WIFI(1);

                        private final int value;

                        public final int getNumber() {
                            return value;
                        }

                        /**
                         * Returns null for anything but 0 or 1, and the parser then drops the
                         * value.
                         */
                        public static ConnectionKind forNumber(int value) {
                            ConnectionKind result;
                            switch (value) {
                                case 0: result = CONN_CELL; break;
                                case 1: result = CONN_WIFI; break;
                                default: result = null; break;
                            }
                            return result;
                        }

                        ConnectionKind(int value) {
                            this.value = value;
                        }
                    }
                }
            }
        }

        /**
         * Field 1 is a Timing and field 2 repeats AppInfo. It is initialized when every AppInfo
         * has a mac; Timing is not checked, and its own check always passes.
         */
        public static final class EventList extends ProtoMessage {
            private static final long serialVersionUID = 0L;
            public static MessageParser<EventList> PARSER = new AbstractMessageParser() {
                @Override
                public Object parsePartialFrom(ProtoInput input, ProtoExtensions extensionRegistry)
                        throws ProtoParseException {
                    return new EventList(input, extensionRegistry);
                }
            };
            private static final EventList DEFAULT_INSTANCE = new EventList((byte) 0);
            private byte memoizedIsInitialized = -1;
            private int memoizedSerializedSize = -1;
            private Timing timing_;
            /**
             * Presence bit 0x1 marks the timing; the AppInfo list has no bit, and an empty list
             * stands for absence.
             */
            private int bitField0_;
            private List<AppInfo> appInfoList_;

            static {
                DEFAULT_INSTANCE.initFields();
            }

            private EventList() {
                super((byte) 0);
            }

            private EventList(byte noInit) {}

            public static EventList getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            /**
             * Tag 10 is field 1 and tag 18 is field 2, both length-delimited.
             */
            private EventList(ProtoInput inputStream,
                              ProtoExtensions extensionRegistry) throws ProtoParseException {
                initFields();
                int mutable_bitField0_ = 0;
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = inputStream.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                Timing.TimingBuilder subBuilder = null;
                                if ((bitField0_ & 0x00000001) == 0x00000001) {
                                    // A repeated Timing is merged into the earlier one.
                                    subBuilder = timing_.toBuilder();
                                }
                                timing_ = inputStream.readMessage(Timing.PARSER, extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(timing_);
                                    timing_ = subBuilder.buildPartial();
                                }
                                bitField0_ |= 0x00000001;
                                break;
                            }
                            case 18: {
                                // Creates a private ArrayList on the first AppInfo; each later tag
                                // 18 appends one more in input order.
                                if ((mutable_bitField0_ & 0x00000002) != 0x00000002) {
                                    appInfoList_ = new ArrayList<>();
                                    mutable_bitField0_ |= 0x00000002;
                                }
                                appInfoList_.add(inputStream.readMessage(AppInfo.PARSER, extensionRegistry));
                                break;
                            }
                            default:
                                if (!parseUnknownField(inputStream, tag)) {
                                    done = true;
                                }
                                break;
                        }
                    }
                } catch (ProtoParseException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw new ProtoParseException(e.getMessage()).setUnfinishedMessage(this);
                } finally {
                    // Freezes the list on success or failure, so even the unfinished message
                    // cannot be appended to.
                    if ((mutable_bitField0_ & 0x00000002) == 0x00000002) {
                        appInfoList_ = Collections.unmodifiableList(appInfoList_);
                    }
                }
            }

            public boolean hasTiming() {
                return (bitField0_ & 0x00000001) == 0x00000001;
            }

            public Timing getTiming() {
                return timing_;
            }

            /**
             * Gives 0 when field 2 never appeared.
             */
            public int getAppInfoCount() {
                return appInfoList_.size();
            }

            public AppInfo getAppInfo(int index) {
                return appInfoList_.get(index);
            }

            private void initFields() {
                timing_ = Timing.getDefaultInstance();
                appInfoList_ = Collections.emptyList();
            }

            /**
             * Checks each AppInfo in order and caches the first failure; an empty list passes.
             */
            public final boolean isInitialized() {
                byte isInitialized = memoizedIsInitialized;
                if (isInitialized == 1) return true;
                if (isInitialized == 0) return false;

                for (int i = 0; i < getAppInfoCount(); i++) {
                    if (!getAppInfo(i).isInitialized()) {
                        memoizedIsInitialized = 0;
                        return false;
                    }
                }
                memoizedIsInitialized = 1;
                return true;
            }

            @Override
            public void writeTo(ProtoOutput output) throws IOException {
                // Fills the size cache, then writes the timing and every AppInfo as field 2.
                getSerializedSize();
                if ((bitField0_ & 0x00000001) == 0x00000001) {
                    output.writeMessage(1, timing_);
                }
                for (int i = 0; i < appInfoList_.size(); i++) {
                    output.writeMessage(2, appInfoList_.get(i));
                }
            }

            @Override
            public int getSerializedSize() {
                // Returns the cached size after the first call; each AppInfo adds its tag, length
                // and body.
                int size = memoizedSerializedSize;
                if (size != -1) return size;

                size = 0;
                if ((bitField0_ & 0x00000001) == 0x00000001) {
                    size += ProtoOutput.computeMessageSize(1, timing_);
                }
                for (int i = 0; i < appInfoList_.size(); i++) {
                    size += ProtoOutput.computeMessageSize(2, appInfoList_.get(i));
                }
                memoizedSerializedSize = size;
                return size;
            }

            @Override
            protected Object writeReplace() throws ObjectStreamException {
                return super.writeReplace();
            }

            public static EventListBuilder newBuilder() {
                return new EventListBuilder();
            }

            /**
             * Used by EventRecordBuilder.mergeEventList.
             */
            public static EventListBuilder newBuilder(EventList prototype) {
                return new EventListBuilder().mergeFrom(prototype);
            }

            /**
             * Used by EventRecord's parser when field 7 repeats.
             */
            public EventListBuilder toBuilder() {
                return new EventListBuilder().mergeFrom(this);
            }

            /**
             * Builder bits: 0x1 timing presence and 0x2 ownership of an ArrayList of AppInfo.
             */
            public static final class EventListBuilder extends ProtoMessage.Builder {
                private int bitField0_;
                private Timing timing_ = Timing.getDefaultInstance();
                private List<AppInfo> appInfoList_ = Collections.emptyList();

                @Override
                public ProtoMessageBase.Builder copyBaseBuilder() {
                    return copy();
                }

                @Override
                public ProtoMessageBase.Builder mergeFromInput(ProtoInput input, ProtoExtensions extensionRegistry)
                        throws IOException {
                    return mergeFromStream(input, extensionRegistry);
                }

                @Override
                public ProtoMessage.Builder copyBuilder() {
                    return copy();
                }

                @Override
                public MessageApi buildPartialMessage() {
                    return buildPartial();
                }

                @Override
                public Object clone() throws CloneNotSupportedException {
                    return copy();
                }

                private EventListBuilder() {}

                public EventListBuilder copy() {
                    return new EventListBuilder().mergeFrom(buildPartial());
                }

                public EventList build() {
                    EventList result = buildPartial();
                    if (!result.isInitialized()) {
                        throw new MessageNotInitializedException();
                    }
                    return result;
                }

                /**
                 * Reads bitField0_ directly rather than a snapshot; the timing bit 0x1 is tested
                 * before the list step clears 0x2, and the two bits do not interact.
                 */
                public EventList buildPartial() {
                    EventList result = new EventList();
                    int to_bitField0_ = 0;
                    if ((bitField0_ & 0x00000001) == 0x00000001) {
                        to_bitField0_ |= 0x00000001;
                    }
                    result.timing_ = timing_;
                    if ((bitField0_ & 0x00000002) == 0x00000002) {
                        // After this the builder no longer owns the list, so a later
                        // addAllAppInfoList copies it first.
                        appInfoList_ = Collections.unmodifiableList(appInfoList_);
                        bitField0_ = (bitField0_ & ~0x00000002);
                    }
                    result.appInfoList_ = appInfoList_;
                    result.bitField0_ = to_bitField0_;
                    return result;
                }

                /**
                 * Merges Timing through mergeTiming and appends the other's AppInfo entries after
                 * its own.
                 */
                public EventListBuilder mergeFrom(EventList other) {
                    if (other == EventList.getDefaultInstance())
                        return this;
                    if (other.hasTiming()) {
                        mergeTiming(other.getTiming());
                    }
                    if (!other.appInfoList_.isEmpty()) {
                        // An empty builder list borrows the other message's list without copying.
                        if (appInfoList_.isEmpty()) {
                            appInfoList_ = other.appInfoList_;
                            bitField0_ = (bitField0_ & ~0x00000002);
                        } else {
                            // A builder that already holds entries takes ownership and appends:
                            // two held plus one merged gives three.
                            ensureAppInfoListIsMutable();
                            appInfoList_.addAll(other.appInfoList_);
                        }
                    }
                    return this;
                }

                public EventListBuilder mergeFromStream(ProtoInput input,
                                                        ProtoExtensions extensionRegistry)
                        throws IOException {
                    EventList parsedMessage = null;
                    try {
                        parsedMessage = EventList.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (ProtoParseException e) {
                        parsedMessage = (EventList) e.getUnfinishedMessage();
                        throw e;
                    } finally {
                        if (parsedMessage != null) {
                            mergeFrom(parsedMessage);
                        }
                    }
                    return this;
                }

                public EventListBuilder setTiming(Timing value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    timing_ = value;

                    bitField0_ |= 0x00000001;
                    return this;
                }

                /**
                 * A stored non-default Timing is merged, so setting only cellId keeps the stored
                 * signalStrength; otherwise the value replaces it.
                 */
                public EventListBuilder mergeTiming(Timing value) {
                    if (((bitField0_ & 0x00000001) == 0x00000001) &&
                            timing_ != Timing.getDefaultInstance()) {
                        timing_ =
                                Timing.newBuilder(timing_).mergeFrom(value).buildPartial();
                    } else {
                        timing_ = value;
                    }

                    bitField0_ |= 0x00000001;
                    return this;
                }

                /**
                 * Copy-on-write guard, copying an empty, borrowed or frozen list before any add.
                 */
                private void ensureAppInfoListIsMutable() {
                    if ((bitField0_ & 0x00000002) != 0x00000002) {
                        appInfoList_ = new ArrayList<>(appInfoList_);
                        bitField0_ |= 0x00000002;
                    }
                }

                /**
                 * Takes ownership first, so a list borrowed from another message is never changed
                 * by addAll.
                 */
                public EventListBuilder addAllAppInfoList(
                        Iterable<? extends AppInfo> values) {
                    ensureAppInfoListIsMutable();
                    ProtoMessage.Builder.addAll(values, appInfoList_);
                    return this;
                }
            }
        }

        /**
         * Field 1 is an int32 signalStrength and field 2 a uint32 cellId; none is required.
         */
        public static final class Timing extends ProtoMessage {
            private static final long serialVersionUID = 0L;
            public static MessageParser<Timing> PARSER = new AbstractMessageParser() {
                @Override
                public Object parsePartialFrom(ProtoInput input, ProtoExtensions extensionRegistry)
                        throws ProtoParseException {
                    return new Timing(input);
                }
            };
            private static final Timing DEFAULT_INSTANCE = new Timing((byte) 0);
            private byte memoizedIsInitialized = -1;
            private int memoizedSerializedSize = -1;
            private int bitField0_;
            private int signalStrength_;
            private int cellId_;

            static {
                DEFAULT_INSTANCE.initFields();
            }

            private Timing() {
                super((byte) 0);
            }

            private Timing(byte noInit) {}

            public static Timing getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            /**
             * Tag 8 is field 1 and tag 16 is field 2, both varints.
             */
            private Timing(ProtoInput inputStream) throws ProtoParseException {
                initFields();
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = inputStream.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8:
                                bitField0_ |= 0x00000001;
                                signalStrength_ = inputStream.readInt32();
                                break;
                            case 16:
                                bitField0_ |= 0x00000002;
                                // A uint32 is stored in a Java int, so values above 2147483647
                                // read back as negative; 4294967295 becomes -1.
                                cellId_ = inputStream.readUInt32();
                                break;
                            default:
                                if (!parseUnknownField(inputStream, tag)) {
                                    done = true;
                                }
                                break;
                        }
                    }
                } catch (ProtoParseException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw new ProtoParseException(e.getMessage()).setUnfinishedMessage(this);
                }
            }

            public boolean hasSignalStrength() {
                return (bitField0_ & 0x00000001) == 0x00000001;
            }

            public int getSignalStrength() {
                return signalStrength_;
            }

            public boolean hasCellId() {
                return (bitField0_ & 0x00000002) == 0x00000002;
            }

            public int getCellId() {
                return cellId_;
            }

            private void initFields() {
                signalStrength_ = 0;
                cellId_ = 0;
            }

            /**
             * Nothing is required, so this returns true for every instance.
             */
            public final boolean isInitialized() {
                byte isInitialized = memoizedIsInitialized;
                if (isInitialized == 1) return true;
                if (isInitialized == 0) return false;

                memoizedIsInitialized = 1;
                return true;
            }

            @Override
            public void writeTo(ProtoOutput output) throws IOException {
                // Fills the size cache, then writes field 1 as int32 and field 2 as uint32.
                getSerializedSize();
                if ((bitField0_ & 0x00000001) == 0x00000001) {
                    output.writeInt32(1, signalStrength_);
                }
                if ((bitField0_ & 0x00000002) == 0x00000002) {
                    output.writeUInt32(2, cellId_);
                }
            }

            @Override
            public int getSerializedSize() {
                // Returns the cached size after the first call; each field is sized by the
                // function matching its write call.
                int size = memoizedSerializedSize;
                if (size != -1) return size;

                size = 0;
                if ((bitField0_ & 0x00000001) == 0x00000001) {
                    size += ProtoOutput.computeInt32Size(1, signalStrength_);
                }
                if ((bitField0_ & 0x00000002) == 0x00000002) {
                    size += ProtoOutput.computeUInt32Size(2, cellId_);
                }
                memoizedSerializedSize = size;
                return size;
            }

            @Override
            protected Object writeReplace() throws ObjectStreamException {
                return super.writeReplace();
            }

            public static TimingBuilder newBuilder() {
                return new TimingBuilder();
            }

            /**
             * Used by EventListBuilder.mergeTiming.
             */
            public static TimingBuilder newBuilder(Timing prototype) {
                return new TimingBuilder().mergeFrom(prototype);
            }

            /**
             * Used by EventList's parser when field 1 repeats.
             */
            public TimingBuilder toBuilder() {
                return new TimingBuilder().mergeFrom(this);
            }

            /**
             * Builder bits 0x1 signalStrength and 0x2 cellId, the same as the message.
             */
            public static final class TimingBuilder extends ProtoMessage.Builder {
                private int bitField0_;
                private int signalStrength_;
                private int cellId_;

                @Override
                public ProtoMessageBase.Builder copyBaseBuilder() {
                    return copy();
                }

                @Override
                public ProtoMessageBase.Builder mergeFromInput(ProtoInput input, ProtoExtensions extensionRegistry)
                        throws IOException {
                    return mergeFromStream(input, extensionRegistry);
                }

                @Override
                public ProtoMessage.Builder copyBuilder() {
                    return copy();
                }

                @Override
                public MessageApi buildPartialMessage() {
                    return buildPartial();
                }

                @Override
                public Object clone() throws CloneNotSupportedException {
                    return copy();
                }

                private TimingBuilder() {}

                public TimingBuilder copy() {
                    return new TimingBuilder().mergeFrom(buildPartial());
                }

                public Timing build() {
                    Timing result = buildPartial();
                    if (!result.isInitialized()) {
                        throw new MessageNotInitializedException();
                    }
                    return result;
                }

                /**
                 * Maps both bits one to one and hands over the values.
                 */
                public Timing buildPartial() {
                    Timing result = new Timing();
                    int from_bitField0_ = bitField0_;
                    int to_bitField0_ = 0;
                    if ((from_bitField0_ & 0x00000001) == 0x00000001) {
                        to_bitField0_ |= 0x00000001;
                    }
                    result.signalStrength_ = signalStrength_;
                    if ((from_bitField0_ & 0x00000002) == 0x00000002) {
                        to_bitField0_ |= 0x00000002;
                    }
                    result.cellId_ = cellId_;
                    result.bitField0_ = to_bitField0_;
                    return result;
                }

                /**
                 * Overwrites only the fields the other message marks present.
                 */
                public TimingBuilder mergeFrom(Timing other) {
                    if (other == Timing.getDefaultInstance())
                        return this;
                    if (other.hasSignalStrength()) {
                        setSignalStrength(other.getSignalStrength());
                    }
                    if (other.hasCellId()) {
                        setCellId(other.getCellId());
                    }
                    return this;
                }

                public TimingBuilder mergeFromStream(ProtoInput input, ProtoExtensions extensionRegistry)
                        throws IOException {
                    Timing parsedMessage = null;
                    try {
                        parsedMessage = Timing.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (ProtoParseException e) {
                        parsedMessage = (Timing) e.getUnfinishedMessage();
                        throw e;
                    } finally {
                        if (parsedMessage != null) {
                            mergeFrom(parsedMessage);
                        }
                    }
                    return this;
                }

                /**
                 * Marks presence even for 0, so a zero is still written as field 1.
                 */
                public TimingBuilder setSignalStrength(int value) {
                    bitField0_ |= 0x00000001;
                    signalStrength_ = value;
                    return this;
                }

                public TimingBuilder setCellId(int value) {
                    bitField0_ |= 0x00000002;
                    cellId_ = value;
                    return this;
                }
            }
        }

        /**
         * Field 1 is the mac bytes, field 2 a uint32 signalStrength and field 3 the ssid bytes.
         * Only mac is required.
         */
        public static final class AppInfo extends ProtoMessage {
            private static final long serialVersionUID = 0L;
            public static MessageParser<AppInfo> PARSER = new AbstractMessageParser() {
                @Override
                public Object parsePartialFrom(ProtoInput input, ProtoExtensions extensionRegistry)
                        throws ProtoParseException {
                    return new AppInfo(input);
                }
            };
            private static final AppInfo DEFAULT_INSTANCE = new AppInfo((byte) 0);
            private byte memoizedIsInitialized = -1;
            private int memoizedSerializedSize = -1;
            private int bitField0_;
            private Object mac_;
            private int signalStrength_;
            private Object ssid_;

            static {
                DEFAULT_INSTANCE.initFields();
            }

            private AppInfo() {
                super((byte) 0);
            }

            private AppInfo(byte noInit) {}

            public static AppInfo getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            /**
             * Tags 10 and 26 are fields 1 and 3, length-delimited; tag 16 is field 2 as a varint.
             */
            private AppInfo(ProtoInput inputStream) throws ProtoParseException {
                initFields();
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = inputStream.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10:
                                bitField0_ |= 0x00000001;
                                mac_ = inputStream.readBytes();
                                break;
                            case 16:
                                bitField0_ |= 0x00000002;
                                // A uint32 is kept in a Java int, so large values appear negative.
                                signalStrength_ = inputStream.readUInt32();
                                break;
                            case 26:
                                bitField0_ |= 0x00000004;
                                ssid_ = inputStream.readBytes();
                                break;
                            default:
                                if (!parseUnknownField(inputStream, tag)) {
                                    done = true;
                                }
                                break;
                        }
                    }
                } catch (ProtoParseException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw new ProtoParseException(e.getMessage()).setUnfinishedMessage(this);
                }
            }

            public boolean hasMac() {
                return (bitField0_ & 0x00000001) == 0x00000001;
            }

            /**
             * Lazy conversion of mac: a String becomes ProtoBytes once and is cached back.
             */
            public ProtoBytes getMac() {
                Object ref = mac_;
                if (ref instanceof String) {
                    final ProtoBytes bytes = ProtoBytes.fromString((String) ref);
                    mac_ = bytes;
                    return bytes;
                } else {
                    return (ProtoBytes) ref;
                }
            }

            public boolean hasSignalStrength() {
                return (bitField0_ & 0x00000002) == 0x00000002;
            }

            public int getSignalStrength() {
                return signalStrength_;
            }

            public boolean hasSsid() {
                return (bitField0_ & 0x00000004) == 0x00000004;
            }

            public ProtoBytes getSsid() {
                Object ref = ssid_;
                if (ref instanceof String) {
                    final ProtoBytes bytes = ProtoBytes.fromString((String) ref);
                    ssid_ = bytes;
                    return bytes;
                } else {
                    return (ProtoBytes) ref;
                }
            }

            private void initFields() {
                mac_ = "";
                signalStrength_ = 0;
                ssid_ = "";
            }

            /**
             * An AppInfo without mac fails here, and the failure spreads upward: its EventList,
             * then the EventRecord holding that list, the EventEntry and the SessionMessage all
             * fail isInitialized.
             */
            public final boolean isInitialized() {
                byte isInitialized = memoizedIsInitialized;
                if (isInitialized == 1) return true;
                if (isInitialized == 0) return false;

                if (!hasMac()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
                memoizedIsInitialized = 1;
                return true;
            }

            @Override
            public void writeTo(ProtoOutput output) throws IOException {
                // Fills the size cache, then writes fields 1, 2 and 3 in order.
                getSerializedSize();
                if ((bitField0_ & 0x00000001) == 0x00000001) {
                    output.writeBytes(1, getMac());
                }
                if ((bitField0_ & 0x00000002) == 0x00000002) {
                    output.writeUInt32(2, signalStrength_);
                }
                if ((bitField0_ & 0x00000004) == 0x00000004) {
                    output.writeBytes(3, getSsid());
                }
            }

            @Override
            public int getSerializedSize() {
                // Returns the cached size after the first call; the first call also converts set
                // String fields.
                int size = memoizedSerializedSize;
                if (size != -1) return size;

                size = 0;
                if ((bitField0_ & 0x00000001) == 0x00000001) {
                    size += ProtoOutput.computeBytesSize(1, getMac());
                }
                if ((bitField0_ & 0x00000002) == 0x00000002) {
                    size += ProtoOutput.computeUInt32Size(2, signalStrength_);
                }
                if ((bitField0_ & 0x00000004) == 0x00000004) {
                    size += ProtoOutput.computeBytesSize(3, getSsid());
                }
                memoizedSerializedSize = size;
                return size;
            }

            @Override
            protected Object writeReplace() throws ObjectStreamException {
                return super.writeReplace();
            }

            public static AppInfoBuilder newBuilder() {
                return new AppInfoBuilder();
            }

            /**
             * Builder bits 0x1 mac, 0x2 signalStrength and 0x4 ssid, the same as the message.
             */
            public static final class AppInfoBuilder extends ProtoMessage.Builder {
                private int bitField0_;
                private int signalStrength_;
                private Object mac_ = "";
                private Object ssid_ = "";

                @Override
                public ProtoMessageBase.Builder copyBaseBuilder() {
                    return copy();
                }

                @Override
                public ProtoMessageBase.Builder mergeFromInput(ProtoInput input, ProtoExtensions extensionRegistry)
                        throws IOException {
                    return mergeFromStream(input, extensionRegistry);
                }

                @Override
                public ProtoMessage.Builder copyBuilder() {
                    return copy();
                }

                @Override
                public MessageApi buildPartialMessage() {
                    return buildPartial();
                }

                @Override
                public Object clone() throws CloneNotSupportedException {
                    return copy();
                }

                private AppInfoBuilder() {}

                public AppInfoBuilder copy() {
                    return new AppInfoBuilder().mergeFrom(buildPartial());
                }

                public AppInfo build() {
                    AppInfo result = buildPartial();
                    if (!result.isInitialized()) {
                        throw new MessageNotInitializedException();
                    }
                    return result;
                }

                /**
                 * Maps all three bits one to one and hands over the values.
                 */
                public AppInfo buildPartial() {
                    AppInfo result = new AppInfo();
                    int from_bitField0_ = bitField0_;
                    int to_bitField0_ = 0;
                    if ((from_bitField0_ & 0x00000001) == 0x00000001) {
                        to_bitField0_ |= 0x00000001;
                    }
                    result.mac_ = mac_;
                    if ((from_bitField0_ & 0x00000002) == 0x00000002) {
                        to_bitField0_ |= 0x00000002;
                    }
                    result.signalStrength_ = signalStrength_;
                    if ((from_bitField0_ & 0x00000004) == 0x00000004) {
                        to_bitField0_ |= 0x00000004;
                    }
                    result.ssid_ = ssid_;
                    result.bitField0_ = to_bitField0_;
                    return result;
                }

                /**
                 * Copies mac and ssid as raw objects and overwrites signalStrength, each only when
                 * marked present in the other message.
                 */
                public AppInfoBuilder mergeFrom(AppInfo other) {
                    if (other == AppInfo.getDefaultInstance())
                        return this;
                    if (other.hasMac()) {
                        bitField0_ |= 0x00000001;
                        mac_ = other.mac_;
                    }
                    if (other.hasSignalStrength()) {
                        setSignalStrength(other.getSignalStrength());
                    }
                    if (other.hasSsid()) {
                        bitField0_ |= 0x00000004;
                        ssid_ = other.ssid_;
                    }
                    return this;
                }

                public AppInfoBuilder mergeFromStream(ProtoInput input, ProtoExtensions extensionRegistry)
                        throws IOException {
                    AppInfo parsedMessage = null;
                    try {
                        parsedMessage = AppInfo.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (ProtoParseException e) {
                        parsedMessage = (AppInfo) e.getUnfinishedMessage();
                        throw e;
                    } finally {
                        if (parsedMessage != null) {
                            mergeFrom(parsedMessage);
                        }
                    }
                    return this;
                }

                /**
                 * Null is rejected; setting mac is what lets build succeed.
                 */
                public AppInfoBuilder setMac(String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000001;
                    mac_ = value;
                    return this;
                }

                public AppInfoBuilder setSignalStrength(int value) {
                    bitField0_ |= 0x00000002;
                    signalStrength_ = value;
                    return this;
                }

                public AppInfoBuilder setSsid(String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000004;
                    ssid_ = value;
                    return this;
                }
            }
        }

        /**
         * Fields 1 and 2 are doubles lon and lat, 3 an int64 timestamp, 4 to 6 int32 values and 7
         * a sint32 speed. Only lon and lat are required.
         */
        public static final class Metric extends ProtoMessage {
            private static final long serialVersionUID = 0L;
            public static MessageParser<Metric> PARSER = new AbstractMessageParser() {
                @Override
                public Object parsePartialFrom(ProtoInput input, ProtoExtensions extensionRegistry)
                        throws ProtoParseException {
                    return new Metric(input);
                }
            };
            private static final Metric DEFAULT_INSTANCE = new Metric((byte) 0);
            private byte memoizedIsInitialized = -1;
            private int memoizedSerializedSize = -1;
            private int bitField0_;
            private double lon_;
            private double lat_;
            private long timestamp_;
            private int altitude_;
            private int direction_;
            private int precision_;
            private int speed_;

            static {
                DEFAULT_INSTANCE.initFields();
            }

            private Metric() {
                super((byte) 0);
            }

            private Metric(byte noInit) {}

            public static Metric getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            /**
             * Tags 9 and 17 are fields 1 and 2 with wire type 1, eight fixed bytes; tags 24 to 56
             * are fields 3 to 7 as varints.
             */
            private Metric(ProtoInput inputStream) throws ProtoParseException {
                initFields();
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = inputStream.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 9:
                                bitField0_ |= 0x00000001;
                                // readDouble takes eight fixed bytes regardless of the value.
                                lon_ = inputStream.readDouble();
                                break;
                            case 17:
                                bitField0_ |= 0x00000002;
                                lat_ = inputStream.readDouble();
                                break;
                            case 24:
                                bitField0_ |= 0x00000004;
                                timestamp_ = inputStream.readInt64();
                                break;
                            case 32:
                                bitField0_ |= 0x00000008;
                                altitude_ = inputStream.readInt32();
                                break;
                            case 40:
                                bitField0_ |= 0x00000010;
                                direction_ = inputStream.readInt32();
                                break;
                            case 48:
                                bitField0_ |= 0x00000020;
                                precision_ = inputStream.readInt32();
                                break;
                            case 56:
                                bitField0_ |= 0x00000040;
                                // A sint32 uses zigzag encoding, so -1 is sent as 1 and 1 as 2,
                                // keeping small negative speeds short.
                                speed_ = inputStream.readSInt32();
                                break;
                            default:
                                if (!parseUnknownField(inputStream, tag)) {
                                    done = true;
                                }
                                break;
                        }
                    }
                } catch (ProtoParseException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw new ProtoParseException(e.getMessage()).setUnfinishedMessage(this);
                }
            }

            public boolean hasLon() {
                return (bitField0_ & 0x00000001) == 0x00000001;
            }

            public double getLon() {
                return lon_;
            }

            public boolean hasLat() {
                return (bitField0_ & 0x00000002) == 0x00000002;
            }

            public double getLat() {
                return lat_;
            }

            public boolean hasTimestamp() {
                return (bitField0_ & 0x00000004) == 0x00000004;
            }

            public long getTimestamp() {
                return timestamp_;
            }

            public boolean hasAltitude() {
                return (bitField0_ & 0x00000008) == 0x00000008;
            }

            public int getAltitude() {
                return altitude_;
            }

            public boolean hasDirection() {
                return (bitField0_ & 0x00000010) == 0x00000010;
            }

            public int getDirection() {
                return direction_;
            }

            public boolean hasPrecision() {
                return (bitField0_ & 0x00000020) == 0x00000020;
            }

            public int getPrecision() {
                return precision_;
            }

            public boolean hasSpeed() {
                return (bitField0_ & 0x00000040) == 0x00000040;
            }

            public int getSpeed() {
                return speed_;
            }

            /**
             * Defaults for absent fields; the presence bits stay clear.
             */
            private void initFields() {
                lon_ = 0D;
                lat_ = 0D;
                timestamp_ = 0L;
                altitude_ = 0;
                direction_ = 0;
                precision_ = 0;
                speed_ = 0;
            }

            /**
             * Needs both lon and lat; a Metric with only a timestamp fails and makes its
             * EventRecord fail too.
             */
            public final boolean isInitialized() {
                byte isInitialized = memoizedIsInitialized;
                if (isInitialized == 1) return true;
                if (isInitialized == 0) return false;

                if (!hasLon()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
                if (!hasLat()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
                memoizedIsInitialized = 1;
                return true;
            }

            @Override
            public void writeTo(ProtoOutput output) throws IOException {
                // Fills the size cache, then writes fields 1 to 7 in order, speed through
                // writeSInt32.
                getSerializedSize();
                if ((bitField0_ & 0x00000001) == 0x00000001) {
                    output.writeDouble(1, lon_);
                }
                if ((bitField0_ & 0x00000002) == 0x00000002) {
                    output.writeDouble(2, lat_);
                }
                if ((bitField0_ & 0x00000004) == 0x00000004) {
                    output.writeInt64(3, timestamp_);
                }
                if ((bitField0_ & 0x00000008) == 0x00000008) {
                    output.writeInt32(4, altitude_);
                }
                if ((bitField0_ & 0x00000010) == 0x00000010) {
                    output.writeInt32(5, direction_);
                }
                if ((bitField0_ & 0x00000020) == 0x00000020) {
                    output.writeInt32(6, precision_);
                }
                if ((bitField0_ & 0x00000040) == 0x00000040) {
                    output.writeSInt32(7, speed_);
                }
            }

            @Override
            public int getSerializedSize() {
                // Returns the cached size after the first call.
                int size = memoizedSerializedSize;
                if (size != -1) return size;

                size = 0;
                if ((bitField0_ & 0x00000001) == 0x00000001) {
                    // tag of field 1 plus eight bytes for the double
                    size += ProtoOutput.computeRawVarint32Size(8);
                    size += 8;
                }
                if ((bitField0_ & 0x00000002) == 0x00000002) {
                    // tag of field 2 plus eight bytes for the double
                    size += ProtoOutput.computeRawVarint32Size(16);
                    size += 8;
                }
                if ((bitField0_ & 0x00000004) == 0x00000004) {
                    size += ProtoOutput.computeInt64Size(3, timestamp_);
                }
                if ((bitField0_ & 0x00000008) == 0x00000008) {
                    size += ProtoOutput.computeInt32Size(4, altitude_);
                }
                if ((bitField0_ & 0x00000010) == 0x00000010) {
                    size += ProtoOutput.computeInt32Size(5, direction_);
                }
                if ((bitField0_ & 0x00000020) == 0x00000020) {
                    size += ProtoOutput.computeInt32Size(6, precision_);
                }
                // Tag 56 is below 128, so it takes one byte; the value is sized with zigzag
                // encoding, as in writeSInt32.
                if ((bitField0_ & 0x00000040) == 0x00000040) {
                    size += ProtoOutput.computeRawVarint32Size(56);
                    size += ProtoOutput.computeSInt32SizeNoTag(speed_);
                }
                memoizedSerializedSize = size;
                return size;
            }

            @Override
            protected Object writeReplace() throws ObjectStreamException {
                return super.writeReplace();
            }

            public static MetricBuilder newBuilder() {
                return new MetricBuilder();
            }

            /**
             * Used by EventRecordBuilder.mergeMetric.
             */
            public static MetricBuilder newBuilder(Metric prototype) {
                return new MetricBuilder().mergeFrom(prototype);
            }

            /**
             * Used by EventRecord's parser when field 6 repeats.
             */
            public MetricBuilder toBuilder() {
                return new MetricBuilder().mergeFrom(this);
            }

            /**
             * Builder bits 0x1 to 0x40, the same as the message, one per field.
             */
            public static final class MetricBuilder extends ProtoMessage.Builder {
                private int bitField0_;
                private double lon_;
                private double lat_;
                private long timestamp_;
                private int altitude_;
                private int direction_;
                private int precision_;
                private int speed_;

                @Override
                public ProtoMessageBase.Builder copyBaseBuilder() {
                    return copy();
                }

                @Override
                public ProtoMessageBase.Builder mergeFromInput(ProtoInput input, ProtoExtensions extensionRegistry)
                        throws IOException {
                    return mergeFromStream(input, extensionRegistry);
                }

                @Override
                public ProtoMessage.Builder copyBuilder() {
                    return copy();
                }

                @Override
                public MessageApi buildPartialMessage() {
                    return buildPartial();
                }

                @Override
                public Object clone() throws CloneNotSupportedException {
                    return copy();
                }

                private MetricBuilder() {}

                public MetricBuilder copy() {
                    return new MetricBuilder().mergeFrom(buildPartial());
                }

                public Metric build() {
                    Metric result = buildPartial();
                    if (!result.isInitialized()) {
                        throw new MessageNotInitializedException();
                    }
                    return result;
                }

                /**
                 * Maps all seven bits one to one and hands over the values.
                 */
                public Metric buildPartial() {
                    Metric result = new Metric();
                    int from_bitField0_ = bitField0_;
                    int to_bitField0_ = 0;
                    if ((from_bitField0_ & 0x00000001) == 0x00000001) {
                        to_bitField0_ |= 0x00000001;
                    }
                    result.lon_ = lon_;
                    if ((from_bitField0_ & 0x00000002) == 0x00000002) {
                        to_bitField0_ |= 0x00000002;
                    }
                    result.lat_ = lat_;
                    if ((from_bitField0_ & 0x00000004) == 0x00000004) {
                        to_bitField0_ |= 0x00000004;
                    }
                    result.timestamp_ = timestamp_;
                    if ((from_bitField0_ & 0x00000008) == 0x00000008) {
                        to_bitField0_ |= 0x00000008;
                    }
                    result.altitude_ = altitude_;
                    if ((from_bitField0_ & 0x00000010) == 0x00000010) {
                        to_bitField0_ |= 0x00000010;
                    }
                    result.direction_ = direction_;
                    if ((from_bitField0_ & 0x00000020) == 0x00000020) {
                        to_bitField0_ |= 0x00000020;
                    }
                    result.precision_ = precision_;
                    if ((from_bitField0_ & 0x00000040) == 0x00000040) {
                        to_bitField0_ |= 0x00000040;
                    }
                    result.speed_ = speed_;
                    result.bitField0_ = to_bitField0_;
                    return result;
                }

                /**
                 * Overwrites each field through its setter, only for fields marked present in the
                 * other message.
                 */
                public MetricBuilder mergeFrom(Metric other) {
                    if (other == Metric.getDefaultInstance())
                        return this;
                    if (other.hasLon()) {
                        setLon(other.getLon());
                    }
                    if (other.hasLat()) {
                        setLat(other.getLat());
                    }
                    if (other.hasTimestamp()) {
                        setTimestamp(other.getTimestamp());
                    }
                    if (other.hasAltitude()) {
                        setAltitude(other.getAltitude());
                    }
                    if (other.hasDirection()) {
                        setDirection(other.getDirection());
                    }
                    if (other.hasPrecision()) {
                        setPrecision(other.getPrecision());
                    }
                    if (other.hasSpeed()) {
                        setSpeed(other.getSpeed());
                    }
                    return this;
                }

                public MetricBuilder mergeFromStream(ProtoInput input, ProtoExtensions extensionRegistry)
                        throws IOException {
                    Metric parsedMessage = null;
                    try {
                        parsedMessage = Metric.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (ProtoParseException e) {
                        parsedMessage = (Metric) e.getUnfinishedMessage();
                        throw e;
                    } finally {
                        if (parsedMessage != null) {
                            mergeFrom(parsedMessage);
                        }
                    }
                    return this;
                }

                /**
                 * Marks presence even for 0.0, so a zero lon still satisfies isInitialized.
                 */
                public MetricBuilder setLon(double value) {
                    bitField0_ |= 0x00000001;
                    lon_ = value;
                    return this;
                }

                public MetricBuilder setLat(double value) {
                    bitField0_ |= 0x00000002;
                    lat_ = value;
                    return this;
                }

                public MetricBuilder setTimestamp(long value) {
                    bitField0_ |= 0x00000004;
                    timestamp_ = value;
                    return this;
                }

                public MetricBuilder setAltitude(int value) {
                    bitField0_ |= 0x00000008;
                    altitude_ = value;
                    return this;
                }

                public MetricBuilder setDirection(int value) {
                    bitField0_ |= 0x00000010;
                    direction_ = value;
                    return this;
                }

                public MetricBuilder setPrecision(int value) {
                    bitField0_ |= 0x00000020;
                    precision_ = value;
                    return this;
                }

                /**
                 * Stores the signed value as given; zigzag encoding happens only when it is
                 * written.
                 */
                public MetricBuilder setSpeed(int value) {
                    bitField0_ |= 0x00000040;
                    speed_ = value;
                    return this;
                }
            }
        }
    }

    /**
     * Header shared by SessionMessage and NetworkInfo. It holds an int64 timestamp (field 1) and
     * an unsigned int (field 2), and both are required.
     */
    public static final class Header extends ProtoMessage {
        private static final long serialVersionUID = 0L;
        public static MessageParser<Header> PARSER = new AbstractMessageParser() {
            @Override
            public Object parsePartialFrom(ProtoInput input, ProtoExtensions extensionRegistry)
                    throws ProtoParseException {
                return new Header(input);
            }
        };
        /**
         * Default instance filled by the static block; mergeHeader compares against it by
         * reference.
         */
        private static final Header DEFAULT_INSTANCE = new Header((byte) 0);
        private byte memoizedIsInitialized = -1;
        private int memoizedSerializedSize = -1;
        /**
         * Presence bits: 0x1 timestamp, 0x2 timezoneOffset.
         */
        private int bitField0_;
        private long timestamp_;
        private int timezoneOffset_;

        static {
            DEFAULT_INSTANCE.initFields();
        }

        private Header() {
            super((byte) 0);
        }

        private Header(byte noInit) {}

        public static Header getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Tag 8 is field 1 and tag 16 is field 2, both varints; a repeated field overwrites.
         */
        private Header(ProtoInput inputStream) throws ProtoParseException {
            initFields();
            try {
                boolean done = false;
                while (!done) {
                    int tag = inputStream.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 8:
                            bitField0_ |= 0x00000001;
                            timestamp_ = inputStream.readInt64();
                            break;
                        case 16:
                            bitField0_ |= 0x00000002;
                            // A uint32 is kept in a Java int, so values above 2147483647 read back
                            // as negative.
                            timezoneOffset_ = inputStream.readUInt32();
                            break;
                        default:
                            if (!parseUnknownField(inputStream, tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (ProtoParseException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new ProtoParseException(e.getMessage()).setUnfinishedMessage(this);
            }
        }

        public boolean hasTimestamp() {
            return (bitField0_ & 0x00000001) == 0x00000001;
        }

        public long getTimestamp() {
            return timestamp_;
        }

        public boolean hasTimezoneOffset() {
            return (bitField0_ & 0x00000002) == 0x00000002;
        }

        public int getTimezoneOffset() {
            return timezoneOffset_;
        }

        private void initFields() {
            timestamp_ = 0L;
            timezoneOffset_ = 0;
        }

        /**
         * Checks the timestamp first, then the offset, caching whichever result comes first.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            if (!hasTimestamp()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasTimezoneOffset()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(ProtoOutput output) throws IOException {
            // Fills the size cache, then writes field 1 as int64 and field 2 as uint32.
            getSerializedSize();
            if ((bitField0_ & 0x00000001) == 0x00000001) {
                output.writeInt64(1, timestamp_);
            }
            if ((bitField0_ & 0x00000002) == 0x00000002) {
                output.writeUInt32(2, timezoneOffset_);
            }
        }

        @Override
        public int getSerializedSize() {
            // Returns the cached size after the first call; each field is sized by the function
            // matching its write call.
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if ((bitField0_ & 0x00000001) == 0x00000001) {
                size += ProtoOutput.computeInt64Size(1, timestamp_);
            }
            if ((bitField0_ & 0x00000002) == 0x00000002) {
                size += ProtoOutput.computeUInt32Size(2, timezoneOffset_);
            }
            memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static HeaderBuilder newBuilder() {
            return new HeaderBuilder();
        }

        /**
         * Used by the mergeHeader methods of SessionMessageBuilder and NetworkInfoBuilder.
         */
        public static HeaderBuilder newBuilder(Header prototype) {
            return new HeaderBuilder().mergeFrom(prototype);
        }

        /**
         * Used by the SessionMessage and NetworkInfo parsers when field 1 repeats.
         */
        public HeaderBuilder toBuilder() {
            return new HeaderBuilder().mergeFrom(this);
        }

        /**
         * Builder bits 0x1 timestamp and 0x2 timezoneOffset, the same as the message.
         */
        public static final class HeaderBuilder extends ProtoMessage.Builder {
            private int bitField0_;
            private long timestamp_;
            private int timezoneOffset_;

            @Override
            public ProtoMessageBase.Builder copyBaseBuilder() {
                return copy();
            }

            @Override
            public ProtoMessageBase.Builder mergeFromInput(ProtoInput input, ProtoExtensions extensionRegistry)
                    throws IOException {
                return mergeFromStream(input, extensionRegistry);
            }

            @Override
            public ProtoMessage.Builder copyBuilder() {
                return copy();
            }

            @Override
            public MessageApi buildPartialMessage() {
                return buildPartial();
            }

            @Override
            public Object clone() throws CloneNotSupportedException {
                return copy();
            }

            private HeaderBuilder() {}

            public HeaderBuilder copy() {
                return new HeaderBuilder().mergeFrom(buildPartial());
            }

            public Header build() {
                Header result = buildPartial();
                if (!result.isInitialized()) {
                    throw new MessageNotInitializedException();
                }
                return result;
            }

            /**
             * Maps both bits one to one and hands over the values.
             */
            public Header buildPartial() {
                Header result = new Header();
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x00000001) == 0x00000001) {
                    to_bitField0_ |= 0x00000001;
                }
                result.timestamp_ = timestamp_;
                if ((from_bitField0_ & 0x00000002) == 0x00000002) {
                    to_bitField0_ |= 0x00000002;
                }
                result.timezoneOffset_ = timezoneOffset_;
                result.bitField0_ = to_bitField0_;
                return result;
            }

            /**
             * Overwrites each field through its setter, only when the other message marks it
             * present.
             */
            public HeaderBuilder mergeFrom(Header other) {
                if (other == Header.getDefaultInstance())
                    return this;
                if (other.hasTimestamp()) {
                    setTimestamp(other.getTimestamp());
                }
                if (other.hasTimezoneOffset()) {
                    setTimezoneOffset(other.getTimezoneOffset());
                }
                return this;
            }

            /**
             * Parses one Header and merges it; on error the partial fields are merged before the
             * rethrow.
             */
            public HeaderBuilder mergeFromStream(ProtoInput input,
                                                 ProtoExtensions extensionRegistry)
                    throws IOException {
                Header parsedMessage = null;
                try {
                    parsedMessage = Header.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (ProtoParseException e) {
                    parsedMessage = (Header) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Marks presence even for 0, so a zero timestamp counts as present.
             */
            public HeaderBuilder setTimestamp(long value) {
                bitField0_ |= 0x00000001;
                timestamp_ = value;
                return this;
            }

            /**
             * Marks presence even for 0; build needs both this and setTimestamp.
             */
            public HeaderBuilder setTimezoneOffset(int value) {
                bitField0_ |= 0x00000002;
                timezoneOffset_ = value;
                return this;
            }
        }
    }
}
