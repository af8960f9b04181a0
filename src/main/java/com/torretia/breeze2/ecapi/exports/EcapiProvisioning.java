package com.torretia.breeze2.ecapi.exports;

/**
 * Native provisioning enums; each getVal() is the numeric code, so the numbers must stay as listed
 * rather than follow declaration order.
 */
public abstract class EcapiProvisioning {
	public enum ProvisioningStatus {
		/**
		 * Code 2 is not used here, so a lookup by ordinal would give wrong results.
		 */
		INACTIVE(0), ///< The provisioning system is not doing anything i.e. awaiting login.
		ACTIVE(1), ///< The provisioning system is currently provisioning
		FINISHED(3), ///< The provisioning system has finished provisioning successfully
		QUIESCED(4), ///< The provisioning system is quiesced; it does not handle any events.
		PASTA_AWAITING_INPUT(5), ///< The PASTA provisioning state machine is awaiting input from the UI. Only valid for Pasta.
		AWAITING_ACTIVATION_CODE(6), // Only valid for Quick Connect Code.
		;

		private final int val;
		ProvisioningStatus(int val) { this.val = val; }
		public int getVal() { return val; }
	} ;
	/**
	 * Only meaningful while ProvisioningStatus is ACTIVE.
	 */
	public enum ProvisioningActiveReason { /// For ProvisioningStatus == ACTIVE, the reason for being active.
		RETRIEVING_PROXY_SETTINGS(0), ///< Getting proxy settings
		RESOLVING_CONFIG_SERVER(1), ///< DNSing for the config server(?)
		WAITING_FOR_RESPONSE(2), ///< Waiting for a response from the config server(?)
		RESOLVING_BORDER_CONTROLLER(3), ///< DNSing for the border controller
		DOWNLOADING_WHITE_LABEL(4), ///< Fetching the white-label logo
		RESTARTING(5), ///< The provisioning system is restarting (for any of the previous reasons)
		ERROR(6), ///< An error has been encountered
		OTHER(7),
		STARTUP(8),
		SAVING_WHITE_LABEL(9), ///< Save the white label
		PASTA(10), ///< PASTA provisioning
		;

		private final int val;
		ProvisioningActiveReason(int val) { this.val = val; }
		public int getVal() { return val; }
	};
	/** Error type for provisioning */
	public enum ProvisioningError { /// The particular error that has occurred.
		SUCCESS(0), ///< No error
		/**
		 * Code 1 is not assigned, so values cannot be mapped by ordinal.
		 */
		DNS_RESOLUTION_FAILED(2), ///< DNS resolution failed
		FAILED_TO_CONTACT_SERVER(3), ///< Couldn't contact the server
		BAD_RESPONSE(4), ///< The server gave a bad response
		INCORRECT(5), ///< User/pass is incorrect
		NO_VALID_STBCS(6), ///< No valid Border Controllers found
		EVSIP_AUTH(7), ///< The EVSIP credentials are invalid/missing
		UNKNOWN(8), ///< Unknown error
		;

		private final int val;
		ProvisioningError(int val) { this.val = val; }
		public int getVal() { return val; }
	}
	/**
	 * Launch status codes run 0 to 2 in declaration order.
	 */
	public enum ProvisioningLaunchStatus {
		PROVISIONING_LAUNCH_STATUS_NONE(0),
		PROVISIONING_LAUNCH_STATUS_ACTIVE(1),
		PROVISIONING_LAUNCH_STATUS_FAILED(2),
		;

		private final int val;
		ProvisioningLaunchStatus(int val) { this.val = val; }
		public int getVal() { return val; }
	};
	/**
	 * A single A/B variant with code 0.
	 */
	public enum ProvisioningPastaABTest {
		POST_MOM_SIGNUP(0);
		private final int val;
		public int getVal() { return val; }
		ProvisioningPastaABTest(int val) { this.val = val; }
	};
	/**
	 * SUCCESS is 0 here as in the other error enums; the other codes belong to PASTA sign-up
	 * alone.
	 */
	public enum ProvisioningPastaError {
		SUCCESS(0),
		INTERNAL(1), ///< An internal error.
		BREEZE_DISABLED(2), ///< Breeze has been disabled.
		AUTH_TIMEOUT(3), ///< Authentication timeout.
		INCORRECT_CODE(4), ///< The incorrect activation code was entered
		INVALID_USER_DETAILS(5),
		DUPLICATE_ORG_NAME(6),
		INVALID_EMAIL(7);

		private final int val;
		ProvisioningPastaError(int val) { this.val = val; }
		public int getVal() { return val; }
	};
	/**
	 * Network status of PASTA sign-up, codes 0 to 2.
	 */
	public enum ProvisioningPastaNetworkStatus {
		NONE(0), ACTIVE(1), ERROR(2);

		private final int val;
		ProvisioningPastaNetworkStatus(int val) { this.val = val; }
		public int getVal() { return val; }
	};
	/**
	 * Each page's description follows its constant; several pages carry one argument, the
	 * organisation name or an email address.
	 */
	public enum ProvisioningPastaPage {
		STARTING(0), /** The initial page
		 Arguments: no arguments */
		DONE(1), /** All done, ProvisioningError will be set. This is always the last screen.
		 Arguments: no arguments */
		EMAIL(2), /** Email entry page
		 Arguments: no arguments */
		GUEST_WARNING(3), /** Customers are notified that they are using a guest account when signed up through PASTA
		 Arguments: no arguments */
		ACTIVATION_CODE(4), /** Enter the activation code from the email
		 Arguments: no arguments */
		USER_DETAIL(5), /** Enter user detail (first,last name and password)
		 Arguments: no arguments */
		PHONE_NUMBER(6), /** Phone number entry page
		 Arguments: no arguments */
		ORG_DETAIL(7), /** Organisation name and address details
		 Arguments: no arguments */
		WELCOME(8), /** Welcome page, for marketing stuff.
		 Arguments: no arguments */
		CONFIRM_NEW_ORG(9), /** Confirm that you want to create a new organisation of the
		 entered name.
		 Arguments: The name of the organisation */
		CONFIRM_NEW_USER(10), /** Confirm that you want to create what looks like a new user.
		 Arguments: The email address */
		CONFIRM_GUEST(11), /** Confirm that you want to create a guest account.
		 Arguments: The email address */
		INVITES(12), /** Invite people to the organization.
		 Arguments: no arguments */
		INCOMPATIBLE(13), /** The device is incompatible for PASTA
		 Arguments: no arguments */
		PERMISSIONS(14), /** Permissions are required on a particular device (such as Contacts)
		 Arguments: no arguments */
		MOM(15), //new MOM
		/**
		 * Codes 15 to 17 continue the sequence without a gap.
		 */
		MOM_LAUNCHING(16), //change in MOM status to LAUNCHING or up
		MOM_TIMEOUT(17);

		private final int val;
		ProvisioningPastaPage(int val) { this.val = val; }
		public int getVal() { return val; }
	};

	/**
	 * How the device was provisioned; RICE is the Android chassis route.
	 */
	public enum ProvisioningType {
		LOGIN(0), ///< The user has logged in with their credentials
		QUICK_CONNECT_CODE(1), ///< The user has logged in with a quick connect code
		PASTA(2), ///< PASTA sign-up process
		RICE(3); ///< Provision from Android chassis

		private final int val;
		ProvisioningType(int val) { this.val = val; }
		public int getVal() { return val; }
	};
	/** In case of an error, this error type can indicate more specifically
	 * what happened as a result of the provisioning process. */
	public enum ProvisioningRiceError {
		SUCCESS(0), ///< No error (successfully provisioned).
		INCORRECT_QCC_MODEL_MATCHES_PEER(1), ///< The expected model of the QCC
		// does not match the model detected by Breeze.
		INCORRECT_QCC_MODEL_MISMATCH(2), ///< The expected model on the QCC does not
		// match the model we thought we were running on.
		INCORRECT_QCC_MODEL_UNKNOWN(3), ///< The expected model on the QCC does not
		// match any models supported by Breeze.
		;
		private final int val;
		ProvisioningRiceError(int val) { this.val = val; }
		public int getVal() { return val; }
	};
}
