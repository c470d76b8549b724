/*
 * Tracks a fixed-size region of a SeekableStream that starts at the position current when a
 * Reservation is made. It reports how much of the region is still unused and can move the stream
 * forward to the region's end.
 */
package zalsaTix.bytecodes;

public class SpaceReservations {

    private SpaceReservations() {

    }

    public static final class Reservation {

        final SeekableStream stream;
        final int start;
        final int limit;

        public Reservation(SeekableStream data, int limit) {
            if (limit < 1) {
                Exceptions.fail();
            }
            this.stream = data;
            this.start = data.getPosition();
            this.limit = limit;
        }

        /**
         * With start 100, limit 16 and position 110 this returns 6. At exactly 116 it returns 0.
         * Past 116 it raises OverLimitedLength with the limit and the written length.
         */
        public int remaining() {
            if (this.limit > 0) {
                int length = stream.getPosition() - start;
                int delta = limit - length;
                if (delta > 0) {
                    return delta;
                } else if (delta < 0) {
                    Message.OverLimitedLength.raise(limit, length);
                }
            }
            return 0;
        }

        public void padToLimit() {
            int rem = remaining();
            if (rem > 0) {
                this.stream.setPosition(this.stream.getPosition() + rem);
            }
        }

    }

}
