/*
 * Decides, per protection feature, whether it is offered and whether it is currently on. Each
 * constant holds two boolean resource ids: isAvailable is true when either resource is true, while
 * AccessLevel picks which one grants access based on the subscription state read from
 * SubscriptionManager. Each constant's isEnabled combines that access check with stored
 * application settings and, for some features, activation, device admin, accessibility and
 * password state. AccessLevel.forCurrentSubscription is evaluated again on every call, so results
 * follow subscription changes without any cached value.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.parentalcontrol.ParentalControlSettings;

public enum ProtectionFeature {
    /**
     * Enabled exactly when the current access level grants it; no settings are consulted.
     */
    APPLICATION_PRIVACY( 2130968578,
                       2130968579 )  {
        @Override
        public final boolean isEnabled( Context context ) {
            return AccessLevel.forCurrentSubscription().grantsAccess(context, this );
        }
    },

    FINDER( 2130968578,
                            2130968579 )  {
        @Override
        public final boolean isEnabled( Context context ) {
            boolean result = false;
            
            AccessLevel
                    accessLevel
                            = AccessLevel.forCurrentSubscription();

            // Besides access, the feature needs activation, either through ActivationHelper or through
            // a stored non-empty activation code.
            if ( accessLevel.grantsAccess( context, this ) ) {
                ActivationHelper.getInstance();
                boolean activated = ActivationHelper.isActivated();

                if ( ! activated ) {
                    String accountId
                            = ApplicationSettings.getInstance().getString(
                                    ApplicationSettings.Key
                                            .SAFE_ACTIVATION_CODE );
                    // A stored non-empty code counts as activation; null and empty strings both
                    // fail TextUtils.isEmpty.
                    activated = ! TextUtils.isEmpty( accountId );
                }
                boolean ssoUsed
                        = ! "https://portal.example/activate/v2/".isEmpty();
                // SSO and activation must both hold; without access the result stays false and no
                // activation state is read.
                result = ssoUsed && activated;
            }
            return result;
        }
    },

    ANTI_VIRUS( 2130968578,
                2130968579 ) {
        @Override
        public final boolean isEnabled( Context context ) {
            boolean result = false;
            AccessLevel
                    accessLevel
                            = AccessLevel.forCurrentSubscription();

            if ( accessLevel.grantsAccess( context, this ) ) {
                PrefStore prefs = ApplicationSettings.getInstance();
                // The on-install and on-storage-mounted scan settings must both be on; either one
                // off disables the feature.
                result
                        = prefs.getBoolean(
                                ApplicationSettings.Key
                                        .VIRUS_SCAN_UPON_INSTALLATION )
                           && prefs.getBoolean(
                                   ApplicationSettings.Key
                                           .VIRUS_SCAN_UPON_STORAGE_MOUNTED );
            }
            return result;
        }
    },
    
    BROWSING_PROTECTION( 2130968578,
            2130968579 ) {
        @Override
        public final boolean isEnabled( Context context ) {
            // The stored setting is read first, so when it is off the access check short-circuits
            // and is never made.
            return ApplicationSettings.getInstance().getBoolean(
                            ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION)
                    && AccessLevel.forCurrentSubscription().grantsAccess(
                            context, this);
        }
    },
    
    BANKING_PROTECTION( 2130968579,
            2130968579 ) {
        @Override
        public final boolean isEnabled( Context context ) {
            // Gated by the ENABLE_BROWSING_PROTECTION setting and then access; this constant's two
            // resource ids are equal, so FREE and FULL access read the same resource.
            return ApplicationSettings.getInstance().getBoolean(
                    ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION )
                    && AccessLevel.forCurrentSubscription().grantsAccess(
                    context, this );
        }
    },
    
    PARENTAL_CONTROL( 2130968578,
                      2130968579)  {
        @Override
        public final boolean isEnabled( Context context ) {
            FsAccessibility.init();
            // Accessibility is only required once the user has enabled it before: with that flag
            // unset this is true, with it set the accessibility service must currently be enabled.
            boolean accessibilityOK
                = !ApplicationSettings.getInstance().getBoolean(
                                ApplicationSettings.Key
                                        .USER_ENABLED_ACCESSIBILITY_ONCE)
                  || FsAccessibility.isEnabled( context );
            Object[] states = {
                    AccessLevel.forCurrentSubscription()
                            .grantsAccess( context, this ),
                    ParentalControlSettings.getInstance()
                            .isParentalControlEnabled(),
                    FSMSPasswordUtility.hasPassword(),
                    DeviceAdminManager.getInstance().isAdminEnabled(),
                    accessibilityOK };
            // Access, parental control, device admin and accessibility must all hold; the password
            // requirement is added below only in some cases.
            boolean weHaveAllTheServicesInPlace
                  = ( AccessLevel.forCurrentSubscription()
                            .grantsAccess( context, this )
                      && ParentalControlSettings.getInstance()
                              .isParentalControlEnabled()
                      && DeviceAdminManager.getInstance().isAdminEnabled()
                      && accessibilityOK );
            
            ActivationHelper.getInstance();
            boolean usesSso = ! "https://%1$s.gateway.example/client-api/v3/clients/me/products/main"
                    .isEmpty();
                                                        
            // A password is required unless SSO is in use and the signed-in setting is true; for
            // example SSO with the flag set skips the password check, while the flag unset
            // requires a password.
            if ( ! usesSso
                 || ! ApplicationSettings.getInstance().getBoolean(
                         ApplicationSettings.Key
                                 .HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING ) )
            {
                weHaveAllTheServicesInPlace
                    = weHaveAllTheServicesInPlace
                      && FSMSPasswordUtility.hasPassword();
            }
            
            return weHaveAllTheServicesInPlace;
        }
    },
    
    /**
     * Both resource ids are equal here, so FREE and FULL access decide on the same resource.
     */
    YOUNITED( 2130968578,
              2130968578 ) {
        @Override
        public final boolean isEnabled( Context context ) {
            return AccessLevel.forCurrentSubscription().grantsAccess(
                    context, this );
        }
    };

    /**
     * Boolean resource read by FREE access and by isAvailable.
     */
    public final int titleResId;
    /**
     * Boolean resource read by FULL access and by isAvailable.
     */
    public final int descriptionResId;

    ProtectionFeature( int titleResId, int descriptionResId ) {
        this.titleResId = titleResId;
        this.descriptionResId = descriptionResId;
    }

    /**
     * True when either boolean resource is true, regardless of subscription state or settings.
     */
    public final boolean isAvailable( Context context ) {
        return context.getResources().getBoolean( this.titleResId )
               || context.getResources().getBoolean( this.descriptionResId );
    }

    public abstract boolean isEnabled( Context context );

    /**
     * Maps the subscription state to a rule choosing which of a feature's two resources, if any,
     * grants access.
     */
    public enum AccessLevel {
        NONE {
            @Override
            public final boolean grantsAccess(
                    Context context,
                    ProtectionFeature feature )
            {
                return false;
            }
        },
        FREE {
            @Override
            public final boolean grantsAccess(
                    Context context,
                    ProtectionFeature feature )
            {
                // For example, under a Free subscription a feature is granted only if its
                // titleResId resource is true.
                return context.getResources().getBoolean( feature.titleResId );
            }
        },
        FULL {
            @Override
            public final boolean grantsAccess(
                    Context context,
                    ProtectionFeature feature )
            {
                return context.getResources().getBoolean( feature
                                                              .descriptionResId );
            }
        };

        /**
         * Reads the derived state from SubscriptionManager, so a paid state past its end date with
         * the clock check enabled arrives here as Expired and yields NONE.
         */
        public static AccessLevel forCurrentSubscription() {
            AccessLevel result;
            SubscriptionManager subscriptionManager
                    = SubscriptionManager.getInstance();

            switch ( subscriptionManager.getServiceState() ) {
                // Trial, Valid, Subscribed and Resigned all map to FULL access.
                case Trial:
                case Valid:
                case Subscribed:
                case Resigned:
                    result = FULL;
                    break;
                case Free:
                    result = FREE;
                    break;
                case Undefined:
                    result = NONE;
                    break;
                case Expired: {
                    ActivationHelper.getInstance();
                    result = NONE;
                    break;
                }
                // Any state not listed above throws instead of denying access, so every isEnabled
                // call fails until that state is mapped here.
                default:
                    throw new IllegalStateException(
                            "Unknown subscription status" );
            }
            return result;
        }

        public abstract boolean grantsAccess(
                Context context,
                ProtectionFeature feature );
    }
}
