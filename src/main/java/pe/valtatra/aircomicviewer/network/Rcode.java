/*
 * Pairs each error's HTTP status with the rcode that the server puts in its JSON body. The two
 * values match except for INVALID_IMAGE_FILE, where status 400 carries rcode 1000. BaseCallback
 * tests the status for the first two constants and the rcode for the invalid-image case.
 */
package pe.valtatra.aircomicviewer.network;

public enum Rcode {
    FILE_NOT_FOUND(404, 404) {
        public String getString() {
            return "FILE NOT FOUND";
        }
    },
    UNAUTHENTICATED(401, 401) {
        public String getString() {
            return "UNAUTHENTICATED";
        }
    },
    INTERNAL_SERVER_ERROR(500, 500) {
        public String getString() {
            return "INTERNAL SERVER ERROR";
        }
    },
    INVALID_IMAGE_FILE(400, 1000) {
        public String getString() {
            return "INVALID_IMAGE_FILE";
        }
    };


    private final int status;
    private final int rcode;

    Rcode(int status, int rcode) {
        this.status = status;
        this.rcode = rcode;
    }

    public int getStatus() {
        return status;
    }


    public int getInt() {
        return rcode;
    }

    public String getStatusCodeAsString() {
        // Returns the rcode, not the status, so INVALID_IMAGE_FILE gives "1000".
        return String.valueOf(rcode);
    }

    abstract public String getString();
}
