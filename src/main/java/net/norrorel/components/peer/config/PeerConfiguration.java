/*
 * Holds the settings a peer is started with: JXTA home and identity, TCP and HTTP transport
 * switches, addresses and ports, rendezvous and relay roles with their seed lists, lease and
 * client limits, proxy, group names and per-connection limits. Setters that check their argument
 * throw IllegalArgumentException for null strings, for addresses that do not parse as a URI, and
 * for ports outside 1 to 65534, and leave the field unchanged. The socket connect and response
 * timeouts are not held here but passed through to static methods of AbstractConnection. The net
 * peer group id is kept as a bare string and only becomes a PeerGroupID in createNetPeerGroupId.
 */
package net.norrorel.components.peer.config;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroupID;
import net.norrorel.components.communication.AbstractConnection;

/**
 * Parameter class for a peer configuration.
 */
public class PeerConfiguration {

	private String fJxtaHome;

	private String fDescription = "";

	/**
	 * Computed by createPeerName while the object is constructed, so each new instance gets its
	 * own generated name until setPeerName replaces it.
	 */
	private String fPeerName = createPeerName();

	/**
	 * Holds only the unique-value part of the default net peer group ID; createNetPeerGroupId puts
	 * "urn:jxta:" in front to rebuild a full ID, so a value passed to setNetPeerGroupId must also
	 * leave that prefix out.
	 */
	private String fNetPeerGroupId = (String) PeerGroupID.defaultNetPeerGroupID.getUniqueValue();

	private String fPassword;

	private String fPrincipal;

	private String fDebugLevel = "user default";

	private long fPipeAdvertismentDuration = -1;

	private boolean fClearJxtaHome = true;

	private boolean fTcpClientEnable = true;

	private boolean fTcpServerEnable = true;

	private boolean fTcpMulticastEnable = false;

	/**
	 * Stays 0 until setTcpPort is called, since that setter rejects 0 and can never store it.
	 */
	private int fTcpPort;

	private String fTcpMode = "auto";

	private String fTcpServerAddr;

	private String fTcpIntfAddr;

	private boolean fHttpServerEnable = false;

	private boolean fHttpClientEnable = true;

	/**
	 * Stays 0 until setHttpPort succeeds, for the same reason as the TCP port.
	 */
	private int fHttpPort;

	private String fHttpMode = "auto";

	private String fHttpServerAddr = null;

	private String fHttpIntfAddr = null;

	private boolean fRendezvous = false;

	private boolean fUseOnlySeedsRdv = false;

	/**
	 * Filled one address at a time by setSeedRendezvous; duplicates are kept, and
	 * getSeedRendezvous hands out this same list object.
	 */
	private List fSeedRendezvous = new ArrayList();

	/**
	 * Set by setSeedRendezvousURIs, which ignores null, so this stays null unless a parsable
	 * string is given.
	 */
	private String fSeedRendezvousURIs = null;

	/**
	 * 1000 * 60 * 30 evaluates to 1,800,000, thirty minutes when read as milliseconds; the relay
	 * lease below uses the same default.
	 */
	private long fRdvLeaseDuration = 1000 * 60 * 30;

	/**
	 * Starts at Long.MAX_VALUE, and setRdvLeaseMargin stores any value without a range check.
	 */
	private long fRdvLeaseMargin = Long.MAX_VALUE;

	private int fRdvMaxClients = 500;

	private boolean fRelay = false;

	private boolean fUseRelay = false;

	private boolean fUseOnlySeedsRelay = false;

	private List fSeedRelay = new ArrayList();

	private String fSeedRelayURIs = null;

	private long fRelayLeaseDuration = 1000 * 60 * 30;

	private int fRelayMaxClients = 500;

	private long fRelayMessengerPollIntervall = -1;

	private boolean fEnableProxy = false;

	private String fPeerProxyAddr = null;

	/**
	 * List of group names.
	 */
	private List fGroups = new ArrayList(3);
	
	private int fMaxThreadsPerConnection = 10;
	
	private int fMaxMessagesUntilClosingConnections = 1000;

	/**
	 * Creates a name for the peer:
	 * - IP + currentTimeMillis + random number.
	 */
	private String createPeerName() {
		// Falls back to "localhost" below if the local host lookup fails, so the name always has a
		// first part.
		String peerName = "";

		try {
			// getLocalHost throws UnknownHostException when the local host name cannot be resolved
			// to an address.
			InetAddress addr = InetAddress.getLocalHost();
			peerName = addr.getHostAddress();
		} catch (UnknownHostException e) {
			peerName = "localhost";
		}

		// Produces names of the form address_millis_random, where the random part comes from
		// nextInt(Integer.MAX_VALUE) and so lies in 0 to 2147483646, making collisions between
		// peers started in the same millisecond unlikely.
		peerName = peerName + "_" + System.currentTimeMillis() + "_" + (new Random()).nextInt(Integer.MAX_VALUE);

		return peerName;
	}

	public final void setDescription(String aDescription) {
		fDescription = aDescription;
	}

	/**
	 * A null home is rejected and the previous value kept; no check is made that the path exists.
	 */
	public final void setJxtaHome(String aJxtaHome) throws IllegalArgumentException {
		if (aJxtaHome != null) {
			fJxtaHome = aJxtaHome;
		} else {
			throw new IllegalArgumentException("Argument is null.");
		}
	}

	public final void setPassword(String aPassword) {
		if (aPassword != null) {
			fPassword = aPassword;
		} else {
			throw new IllegalArgumentException("Argument is null.");
		}
	}

	public final void setPrincipal(String aPrincipal) throws IllegalArgumentException {
		if (aPrincipal != null) {
			fPrincipal = aPrincipal;
		} else {
			throw new IllegalArgumentException("Argument is null.");
		}
	}

	public final void setEnableProxy(boolean aEnableProxy) {
		fEnableProxy = aEnableProxy;
	}

	public final void setHttpClientEnable(boolean aHttpClientEnable) {
		fHttpClientEnable = aHttpClientEnable;
	}

	public final void setHttpIntfAddr(String aHttpIntfAddr) throws IllegalArgumentException {
		if (aHttpIntfAddr != null) {
			try {
				// The URI is built only to check the syntax and then discarded; the original
				// string is stored, and any parse failure becomes IllegalArgumentException with
				// the field left as it was.
				new URI(aHttpIntfAddr);
				fHttpIntfAddr = aHttpIntfAddr;
			} catch (Exception e) {
				throw new IllegalArgumentException("Argument not a valid address.");
			}
		} else {
			throw new IllegalArgumentException("Argument is null.");
		}
	}

	public final void setHttpMode(String aHttpMode) throws IllegalArgumentException {
		if (aHttpMode != null) {
			fHttpMode = aHttpMode;
		} else {
			throw new IllegalArgumentException("Argument is null.");
		}
	}

	public final void setHttpPort(int aHttpPort) {
		// Accepts 1 to 65534 only; for example 8080 is stored, while 0, negatives and 65535 all
		// throw.
		if (aHttpPort > 0 && aHttpPort < 65535) {
			fHttpPort = aHttpPort;
		} else {
			throw new IllegalArgumentException("Argument out of range.");
		}
	}

	public final void setHttpServerAddr(String aHttpServerAddr) throws IllegalArgumentException {
		if (aHttpServerAddr != null) {
			try {
				new URI(aHttpServerAddr);
				fHttpServerAddr = aHttpServerAddr;
			} catch (Exception e) {
				throw new IllegalArgumentException("Argument not a valid address.");
			}
		} else {
			throw new IllegalArgumentException("Argument is null.");
		}
	}

	public final void setPeerProxyAddr(String aPeerProxyAddr) throws IllegalArgumentException {
		if (aPeerProxyAddr != null) {
			try {
				new URI(aPeerProxyAddr);
				fPeerProxyAddr = aPeerProxyAddr;
			} catch (Exception e) {
				throw new IllegalArgumentException("Argument not a valid address.");
			}
		} else {
			throw new IllegalArgumentException("Argument is null.");
		}
	}

	public final String getPeerProxyAddr() {
		return fPeerProxyAddr;
	}

	public final void setHttpServerEnable(boolean aHttpServerEnable) {
		fHttpServerEnable = aHttpServerEnable;
	}

	public final void setRelay(boolean aIsRelay) {
		fRelay = aIsRelay;
	}

	public final void setRendezvous(boolean aRendezvous) {
		fRendezvous = aRendezvous;
	}

	/**
	 * Unlike the single-seed setters, a null argument is silently ignored here rather than thrown.
	 */
	public final void setSeedRelayURIs(String aSeedRelayURIs) throws IllegalArgumentException {
		if (aSeedRelayURIs != null) {
			try {
				new URI(aSeedRelayURIs);
				fSeedRelayURIs = aSeedRelayURIs;
			} catch (Exception e) {
				throw new IllegalArgumentException("Argument not a valid address.");
			}
		}
	}

	public final void setSeedRendezvousURIs(String aSeedRendezvousURIs) throws IllegalArgumentException {
		if (aSeedRendezvousURIs != null) {
			try {
				new URI(aSeedRendezvousURIs);
				fSeedRendezvousURIs = aSeedRendezvousURIs;
			} catch (Exception e) {
				throw new IllegalArgumentException("Argument not a valid address.");
			}
		}
	}

	/**
	 * Each call appends one address to the seed relay list instead of replacing it, so calling it
	 * twice with the same address stores it twice.
	 */
	public final void setSeedRelay(String aRelay) throws IllegalArgumentException {
		if (aRelay != null) {
			try {
				new URI(aRelay);
				fSeedRelay.add(aRelay);
			} catch (Exception e) {
				throw new IllegalArgumentException("Argument not a valid address.");
			}
		} else {
			throw new IllegalArgumentException("Argument is null.");
		}
	}

	public final void setSeedRendezvous(String aRendezvous) throws IllegalArgumentException {
		if (aRendezvous != null) {
			try {
				new URI(aRendezvous);
				fSeedRendezvous.add(aRendezvous);
			} catch (Exception e) {
				throw new IllegalArgumentException("Argument not a valid address.");
			}
		} else {
			throw new IllegalArgumentException("Argument is null.");
		}
	}

	public final void setTcpClientEnable(boolean aTcpClientEnable) {
		fTcpClientEnable = aTcpClientEnable;
	}

	public final void setTcpIntfAddr(String aTcpIntfAddr) throws IllegalArgumentException {
		if (aTcpIntfAddr != null) {
			try {
				new URI(aTcpIntfAddr);
				fTcpIntfAddr = aTcpIntfAddr;
			} catch (Exception e) {
				throw new IllegalArgumentException("Argument not a valid address.");
			}
		} else {
			throw new IllegalArgumentException("Argument is null.");
		}
	}

	/**
	 * Unlike setHttpMode, this stores any value, null included.
	 */
	public final void setTcpMode(String aTcpMode) {
		fTcpMode = aTcpMode;
	}

	public final void setTcpMulticastEnable(boolean aTcpMulticastEnable) {
		fTcpMulticastEnable = aTcpMulticastEnable;
	}

	public final void setTcpPort(int aTcpPort) throws IllegalArgumentException {
		// Same 1 to 65534 range as setHttpPort.
		if (aTcpPort > 0 && aTcpPort < 65535) {
			fTcpPort = aTcpPort;
		} else {
			throw new IllegalArgumentException("Argument out of range.");
		}
	}

	public final void setTcpServerAddr(String aTcpServerAddr) throws IllegalArgumentException {
		if (aTcpServerAddr != null) {
			try {
				new URI(aTcpServerAddr);
				fTcpServerAddr = aTcpServerAddr;
			} catch (Exception e) {
				throw new IllegalArgumentException("Argument not a valid address.");
			}
		} else {
			throw new IllegalArgumentException("Argument is null.");
		}
	}

	public final void setTcpServerEnable(boolean aTcpServerEnable) {
		fTcpServerEnable = aTcpServerEnable;
	}

	public final void setUseOnlySeedsRdv(boolean aUseOnlySeedsRdv) {
		fUseOnlySeedsRdv = aUseOnlySeedsRdv;
	}

	public final void setUseOnlySeedsRelay(boolean aUseOnlySeedsRelay) {
		fUseOnlySeedsRelay = aUseOnlySeedsRelay;
	}

	public final void setUseRelay(boolean aUseRelay) {
		fUseRelay = aUseRelay;
	}

	/**
	 * Stores any string, null included, replacing the "user default" value.
	 */
	public final void setDebugLevel(String aDebugLevel) {
		fDebugLevel = aDebugLevel;
	}

	public String getDebugLevel() {
		return fDebugLevel;
	}

	public String getDescription() {
		return fDescription;
	}

	public boolean isEnableProxy() {
		return fEnableProxy;
	}

	public boolean isHttpClientEnable() {
		return fHttpClientEnable;
	}

	public String getHttpIntfAddr() {
		return fHttpIntfAddr;
	}

	public String getHttpMode() {
		return fHttpMode;
	}

	public int getHttpPort() {
		return fHttpPort;
	}

	public String getHttpServerAddr() {
		return fHttpServerAddr;
	}

	public boolean isHttpServerEnable() {
		return fHttpServerEnable;
	}

	public boolean isRelay() {
		return fRelay;
	}

	public boolean isRendezvous() {
		return fRendezvous;
	}

	public String getJxtaHome() {
		return fJxtaHome;
	}

	public String getPassword() {
		return fPassword;
	}

	public String getPeerName() {
		return fPeerName;
	}

	/**
	 * Replaces the generated name without any check, so null or a duplicate name is kept as given.
	 */
	public void setPeerName(String peerName) {
		this.fPeerName = peerName;
	}

	public String getPrincipal() {
		return fPrincipal;
	}

	/**
	 * Returns the live list, so changes made by the caller show up in this configuration.
	 */
	public List getSeedRelay() {
		return fSeedRelay;
	}

	public String getSeedRelayURIs() {
		return fSeedRelayURIs;
	}

	public List getSeedRendezvous() {
		return fSeedRendezvous;
	}

	public String getSeedRendezvousURIs() {
		return fSeedRendezvousURIs;
	}

	public boolean isTcpClientEnable() {
		return fTcpClientEnable;
	}

	public String getTcpIntfAddr() {
		return fTcpIntfAddr;
	}

	public String getTcpMode() {
		return fTcpMode;
	}

	public boolean isTcpMulticastEnable() {
		return fTcpMulticastEnable;
	}

	public int getTcpPort() {
		return fTcpPort;
	}

	public String getTcpServerAddr() {
		return fTcpServerAddr;
	}

	public boolean isTcpServerEnable() {
		return fTcpServerEnable;
	}

	public boolean isUseOnlySeedsRdv() {
		return fUseOnlySeedsRdv;
	}

	public boolean isUseOnlySeedsRelay() {
		return fUseOnlySeedsRelay;
	}

	public boolean isUseRelay() {
		return fUseRelay;
	}

	/**
	 * Reads from a static method of AbstractConnection, so the value does not belong to this
	 * instance and is the same whichever configuration it is read through.
	 */
	public int getSocketConnectTimeOut() {
		return AbstractConnection.getConnectTimeout();
	}

	/**
	 * Passes the value straight to AbstractConnection without a range check; because the target is
	 * static, no per-configuration value is kept here.
	 */
	public void setSocketConnectTimeOut(int connectTimeOut) {
		AbstractConnection.setConnectTimeout(connectTimeOut);
	}

	public int getResponseTimeOut() {
		return AbstractConnection.getResponseTimeout();
	}

	/**
	 * Forwarded to AbstractConnection like the connect timeout, again with no check here.
	 */
	public void setResponseTimeOut(int responseTimeOut) {
		AbstractConnection.setResponseTimeout(responseTimeOut);
	}

	public List getGroups() {
		return fGroups;
	}

	/**
	 * Appends one group name per call; nothing is removed, and null or duplicate names are added
	 * as given.
	 */
	public void setGroup(String group) {
		fGroups.add(group);
	}

	public String getNetPeerGroupId() {
		return fNetPeerGroupId;
	}

	/**
	 * The string must be the bare unique value, because createNetPeerGroupId adds the "urn:jxta:"
	 * prefix itself.
	 */
	public void setNetPeerGroupId(String netPeerGroup) {
		fNetPeerGroupId = netPeerGroup;
	}

	public PeerGroupID createNetPeerGroupId() {
		try {
			// For a stored id such as XYZ, this builds the URI urn:jxta:XYZ.
			URI uri = URI.create("urn:jxta:" + getNetPeerGroupId());
			// The cast throws ClassCastException if the URI names an ID that is not a PeerGroupID.
			return (PeerGroupID) IDFactory.fromURI(uri);
		} catch (URISyntaxException e) {
			// The checked URISyntaxException declared by IDFactory.fromURI is rethrown unchecked,
			// so callers of this method see a RuntimeException.
			throw new RuntimeException(e);
		}
	}

	public long getRdvLeaseMargin() {
		return fRdvLeaseMargin;
	}

	public void setRdvLeaseMargin(long leaseMargin) {
		fRdvLeaseMargin = leaseMargin;
	}

	public long getRdvLeaseDuration() {
		return fRdvLeaseDuration;
	}

	/**
	 * Stores any value without a range check, replacing the thirty-minute default.
	 */
	public void setRdvLeaseDuration(long rdvLeaseDuration) {
		fRdvLeaseDuration = rdvLeaseDuration;
	}

	public int getRdvMaxClients() {
		return fRdvMaxClients;
	}

	/**
	 * No range check; the default limit is 500.
	 */
	public void setRdvMaxClients(int rdvMaxClients) {
		fRdvMaxClients = rdvMaxClients;
	}

	public long getRelayLeaseDuration() {
		return fRelayLeaseDuration;
	}

	/**
	 * Stores any value, replacing the same thirty-minute default as the rendezvous lease.
	 */
	public void setRelayLeaseDuration(long relayLeaseDuration) {
		this.fRelayLeaseDuration = relayLeaseDuration;
	}

	public int getRelayMaxClients() {
		return fRelayMaxClients;
	}

	public void setRelayMaxClients(int relayMaxClients) {
		this.fRelayMaxClients = relayMaxClients;
	}

	public long getRelayMessengerPollIntervall() {
		return fRelayMessengerPollIntervall;
	}

	/**
	 * Any value is accepted, replacing the default of -1.
	 */
	public void setRelayMessengerPollIntervall(long relayMessengerPollIntervall) {
		this.fRelayMessengerPollIntervall = relayMessengerPollIntervall;
	}

	public long getPipeAdvertismentDuration() {
		return fPipeAdvertismentDuration;
	}

	/**
	 * Any value is accepted, replacing the default of -1.
	 */
	public void setPipeAdvertismentDuration(long pipeAdvertismentDuration) {
		this.fPipeAdvertismentDuration = pipeAdvertismentDuration;
	}

	public boolean isClearJxtaHome() {
		return fClearJxtaHome;
	}

	/**
	 * Defaults to true; the flag is only stored here and is read back through isClearJxtaHome.
	 */
	public void setClearJxtaHome(boolean clearJxtaHome) {
		this.fClearJxtaHome = clearJxtaHome;
	}

	public int getMaxThreadsPerConnection() {
		return fMaxThreadsPerConnection;
	}

	/**
	 * No range check, so zero or negative values are stored as given in place of the default of
	 * 10.
	 */
	public void setMaxThreadsPerConnection(int maxThreadsPerConnection) {
		fMaxThreadsPerConnection = maxThreadsPerConnection;
	}

	public int getMaxMessagesUntilClosingConnections() {
		return fMaxMessagesUntilClosingConnections;
	}

	/**
	 * No range check, replacing the default of 1000.
	 */
	public void setMaxMessagesUntilClosingConnections(int maxMessagesUntilClosingConnections) {
		fMaxMessagesUntilClosingConnections = maxMessagesUntilClosingConnections;
	}
}
