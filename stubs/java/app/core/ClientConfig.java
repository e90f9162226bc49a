// Stand-in for Play services' client settings (account, scopes) passed to a client builder; holds nothing.
package app.core;

public final class ClientConfig {
}
