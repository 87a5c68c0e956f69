/*
 * STAND-IN (host only, not app code): the telecom side of a screened call under Robolectric. On a
 * phone, Telecom binds the app's CallScreeningService (ScamCallService, once the app holds the
 * call-screening role), hands it each call's Call.Details and waits for respondToCall. Here a run
 * builds the Call.Details as Telecom would (incoming/outgoing, the caller's number, the STIR/SHAKEN
 * verification status, which Robolectric's CallDetailsBuilder cannot set), hands it to the service
 * with screen(), and reads the service's answer from Robolectric's ShadowCallScreeningService:
 *
 *     ScamCallService service = Robolectric.setupService(ScamCallService.class);
 *     TelecomCall.Answer a = TelecomCall.screen(service, TelecomCall.incoming("+1 555 123 4567"));
 *     a.blocked() / a.silenced() / a.rings()
 */
package standins;

import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.Connection;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowCallScreeningService;
import org.robolectric.util.ReflectionHelpers;

public final class TelecomCall {
    private TelecomCall() {
    }

    /** An incoming call whose caller ID was not verified (Connection.VERIFICATION_STATUS_NOT_VERIFIED). */
    public static Call.Details incoming(String number) {
        return incoming(number, Connection.VERIFICATION_STATUS_NOT_VERIFIED);
    }

    /**
     * An incoming call from number (null: no caller ID) with the given STIR/SHAKEN status
     * (Connection.VERIFICATION_STATUS_NOT_VERIFIED / _PASSED / _FAILED).
     */
    public static Call.Details incoming(String number, int verificationStatus) {
        return details(number, Call.Details.DIRECTION_INCOMING, verificationStatus);
    }

    public static Call.Details outgoing(String number) {
        return details(number, Call.Details.DIRECTION_OUTGOING, Connection.VERIFICATION_STATUS_NOT_VERIFIED);
    }

    private static Call.Details details(String number, int direction, int verificationStatus) {
        CallDetailsBuilder builder = CallDetailsBuilder.newBuilder()
                .setCallDirection(direction)
                .setState(Call.STATE_RINGING);
        if (number != null) {
            builder.setHandle(Uri.fromParts("tel", number, null));
        }
        Call.Details details = builder.build();
        ReflectionHelpers.setField(details, "mCallerNumberVerificationStatus", verificationStatus);
        return details;
    }

    /** Hands the call to the service as Telecom does and returns its answer (null: it never answered). */
    public static Answer screen(CallScreeningService service, Call.Details details) {
        service.onScreenCall(details);
        ShadowCallScreeningService shadow = Shadow.extract(service);
        ShadowCallScreeningService.RespondToCallInput input = shadow.getLastRespondToCallInput().orElse(null);
        if (input == null || input.getCallDetails() != details) {
            return null;
        }
        return new Answer(input.getCallResponse());
    }

    /** The service's CallResponse, as Telecom reads it. */
    public static final class Answer {
        public final CallScreeningService.CallResponse response;

        Answer(CallScreeningService.CallResponse response) {
            this.response = response;
        }

        /** Rejected: the call never rings. */
        public boolean blocked() {
            return response.getDisallowCall() && response.getRejectCall();
        }

        /** Rings without sound. */
        public boolean silenced() {
            return !response.getDisallowCall() && response.getSilenceCall();
        }

        /** Rings as normal. */
        public boolean rings() {
            return !response.getDisallowCall() && !response.getSilenceCall();
        }

        public boolean keptInCallLog() {
            return !response.getSkipCallLog();
        }

        @Override
        public String toString() {
            return blocked() ? "blocked" : silenced() ? "silenced" : "rings";
        }
    }
}
