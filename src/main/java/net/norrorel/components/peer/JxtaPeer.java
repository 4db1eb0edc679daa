/*
 * Boots and tears down a JXTA peer whose settings come from the inherited PeerConfiguration. boot
 * points JXTA_HOME at the configured directory, optionally wipes it and writes a platform config.
 * It then obtains the net peer group, connects it to a rendezvous and joins each configured child
 * group. Joined groups are cached in fJoinedGroups under the parent group's unique ID plus the
 * group name, and joinGroup, leaveGroup, isGroup and getPeerGroupByName all use that key. The peer
 * listens to rendezvous events and logs them with peer names resolved through discovery. shutdown
 * reverses boot, and boot must run before the methods that use fNetPeerGroup.
 */
package net.norrorel.components.peer;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.jxta.credential.AuthenticationCredential;
import net.jxta.discovery.DiscoveryService;
import net.jxta.document.Advertisement;
import net.jxta.document.AdvertisementFactory;
import net.jxta.endpoint.EndpointAddress;
import net.jxta.exception.JxtaException;
import net.jxta.exception.PeerGroupException;
import net.jxta.impl.protocol.PlatformConfig;
import net.jxta.membership.Authenticator;
import net.jxta.membership.MembershipService;
import net.jxta.peer.PeerID;
import net.jxta.peergroup.PeerGroup;
import net.jxta.peergroup.PeerGroupFactory;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.pipe.PipeMsgListener;
import net.jxta.protocol.ModuleImplAdvertisement;
import net.jxta.protocol.PeerAdvertisement;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.rendezvous.RendezVousService;
import net.jxta.rendezvous.RendezvousEvent;
import net.jxta.rendezvous.RendezvousListener;
import net.norrorel.components.peer.config.PeerConfiguration;
import net.norrorel.components.peer.config.PlatformConfigurator;
import net.norrorel.components.peer.util.GenerateID;
import net.norrorel.components.peer.util.JxtaUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides a basic common jxta peer. It managers the "boot" of a
 * jxta peer. Furthermore it implements common used functionality for peers.
 * 
 */
public class JxtaPeer extends PeerConfiguration implements RendezvousListener {

    /**
     * Static because both the static initializer and the static deleteDirectoryRec log through it.
     */
    private static Log fLogger = LogFactory.getLog(JxtaPeer.class);

    /**
     * Set by connectToNetPeerGroup during boot and set back to null by shutdown, which returns at
     * once while it is null.
     */
    private PeerGroup fNetPeerGroup;

    /**
     * Only stored and handed back by getListener; boot sets it before doing anything else.
     */
    private PipeMsgListener fMessageListener;

    // cache for joined peer groups, keyed by group key
    protected HashMap fJoinedGroups = new HashMap();

    // registers the jxta url handler
    static {
        // Runs once when the class loads, before any instance can boot.
        JxtaUtil.initJxtaUrlHandler(fLogger);
        JxtaUtil.defineJavaLangVersion(fLogger);
    }

    /**
     * boots the jxta peer. boots the platform and connects the rendezvous node
     * and joins the jxta network.
     * 
     * @param listener
     * @throws IOException
     */
    protected void boot(PipeMsgListener listener) throws IOException {

        fMessageListener = listener;

        File jxtaHome = new File(getJxtaHome());
        // The absolute path is used, so the property does not depend on the working directory when
        // it is read later.
        System.setProperty("JXTA_HOME", jxtaHome.getAbsolutePath());
        if (fLogger.isInfoEnabled()) {
            fLogger.info("JXTA_HOME set to " + jxtaHome.getAbsolutePath());
        }

        // The home is cleared before the config is created and saved below, so a wiped home is
        // left holding only the freshly written config.
        if (isClearJxtaHome()) {
            clearJxtaHome(jxtaHome);
        }

        PlatformConfig platformConfig = PlatformConfigurator
                .createPlatformConfig(this);

        if (fLogger.isDebugEnabled()) {
            fLogger.debug(platformConfig);
        }

        // Saved before the net peer group is looked up or created below.
        PlatformConfigurator.save(platformConfig, jxtaHome, true);

        if (fLogger.isInfoEnabled()) {
            fLogger.info("booting peer '" + getPeerName() + "'");
        }

        connectToNetPeerGroup();

        // Needs fNetPeerGroup from the previous step. It either starts a rendezvous here or blocks
        // until one is reached.
        connectToRendezvous(fNetPeerGroup);

        // join all configured groups
        Iterator iter = getGroups().iterator();
        while (iter.hasNext()) {
            String group = (String) iter.next();
            // joinGroup has already authenticated this group and connected it to a rendezvous. The
            // next two lines then register this peer for the group's events and start it as a
            // rendezvous of every configured group, whatever isRendezvous() says.
            PeerGroup peerGroup = joinGroup(fNetPeerGroup, group);
            registerRendezvousListener(peerGroup);
            peerGroup.getRendezVousService().startRendezVous();
        }
    }

    /**
     * When configured as a rendezvous, this peer starts the service itself; otherwise it blocks in
     * waitForRendezvousConnection. Afterwards the group must be connected to a rendezvous or be
     * one, or an IOException is thrown.
     */
    private void connectToRendezvous(PeerGroup peerGroup) throws IOException {

        if (isRendezvous()) {
            registerRendezvousListener(peerGroup);

            if (fLogger.isInfoEnabled()) {
                fLogger
                        .info("starting rendezvous service for group '"
                                + peerGroup.getPeerGroupName() + "'");
            }
            peerGroup.getRendezVousService().startRendezVous();
            if (fNetPeerGroup.isRendezvous()) {
                if (fLogger.isInfoEnabled()) {
                    fLogger.info("rendezvous service for group '"
                            + peerGroup.getPeerGroupName() + "' started");
                }
            } else {
                if (fLogger.isInfoEnabled()) {
                    fLogger.info("rendezvous service for group '"
                            + peerGroup.getPeerGroupName() + "' not started");
                }

            }
        } else {
            waitForRendezvousConnection(peerGroup);
        }

        // A non-rendezvous peer whose wait ended by thread interruption, still unconnected, ends
        // up here.
        if (!peerGroup.getRendezVousService().isConnectedToRendezVous()
                && !peerGroup.getRendezVousService().isRendezVous()) {
            throw new IOException(
                    "coud not connect to rendezvous of peer group '"
                            + peerGroup.getPeerGroupName() + "");
        }

    }

    /**
     * This method connects to the net peer group, creating it if it is not
     * running yet
     * 
     * @throws IOException
     */
    private void connectToNetPeerGroup() throws IOException {

        // The ID comes from PeerConfiguration. Looking it up in the global registry reuses an
        // instance already running in this JVM instead of creating a second one.
        PeerGroupID groupID = createNetPeerGroupId();

        // first try to connect to already running peer group
        fNetPeerGroup = PeerGroup.globalRegistry.lookupInstance(groupID);

        if (null == fNetPeerGroup) {

            try {  

                // The factory's ID, name "/" and description are set before newNetPeerGroup, so
                // the group it creates carries them.
                PeerGroupFactory.setNetPGID(groupID);
                PeerGroupFactory.setNetPGName("/");
                PeerGroupFactory.setNetPGDesc("the net peer group");
                fNetPeerGroup = PeerGroupFactory.newNetPeerGroup();                

            } catch (PeerGroupException e) {
                // The message reports the configured getNetPeerGroupId() value.
                throw new IOException("Cannot create net peer group with id "
                        + getNetPeerGroupId());
            }
        }

    }

    /**
     * Lets rendezvousEvent log this group's events; leaveGroup removes the listener again.
     */
    private void registerRendezvousListener(PeerGroup peerGroup) {
        peerGroup.getRendezVousService().addListener(this);
        if (fLogger.isInfoEnabled()) {
            fLogger.info("Registered for rendezvous events in group '"
                    + peerGroup.getPeerGroupName() + "'");
        }
    }

    protected PeerGroup getNetPeerGroup() {
        return fNetPeerGroup;
    }

    /**
     * Joins group with given groupName. If group already exists the same group
     * is returned. The group will be created as an child peergroup of the
     * parent peergroup.
     * 
     * @param parentPeerGroup
     *            PeerGroup which will be the parent of the created child
     *            group. Must not be null.
     * @param groupName
     *            name of the group to join or create
     * @return the peer group which was created or registred before
     * @throws IOException
     */
    protected PeerGroup joinGroup(PeerGroup parentPeerGroup, String groupName)
            throws IOException {

        // Checked before getGroupKey, which would otherwise dereference the null parent.
        if (parentPeerGroup == null) {
            throw new NullPointerException("parent group could not be null");
        }

        // The key joins the parent ID's unique value and the name; for example, unique value "abc"
        // and name "chat" give the key "abcchat".
        String key = getGroupKey(parentPeerGroup, groupName);
        PeerGroup newGroup = (PeerGroup) fJoinedGroups.get(key);

        // Only a group missing from the cache is created. A cached group is still authenticated,
        // joined and connected below.
        if (newGroup == null) {
            newGroup = createNewPeerGroup(groupName, parentPeerGroup);
            fJoinedGroups.put(key, newGroup);
        }

        // A credential for the parent group with a null method and null identity info.
        AuthenticationCredential authCred = new AuthenticationCredential(
                parentPeerGroup, null, null);

        MembershipService membership = newGroup.getMembershipService();

        if (fLogger.isDebugEnabled()) {
            fLogger.debug("become membershipservice: "
                    + membership.getClass().getName());
        }

        try {
            Authenticator authenticator = membership.apply(authCred);
            // A not-ready authenticator raises an IOException, and join is never called.
            if (!authenticator.isReadyForJoin()) {
                if (fLogger.isErrorEnabled()) {
                    fLogger.error("Unable to join group "
                            + newGroup.getPeerGroupName());
                }
                throw new IOException("Unable to join group "
                        + newGroup.getPeerGroupName());
            }
            membership.join(authenticator);
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Successfully joined group '"
                        + newGroup.getPeerGroupName() + "' "
                        + newGroup.getPeerGroupName());
            }

        } catch (JxtaException e) {
            // initCause keeps the JxtaException as the cause, so callers still see the original
            // failure.
            IOException exception = new IOException("could not join group");
            exception.initCause(e);
            throw exception;
        }

        // Every join, new or cached, ends by connecting to a rendezvous. This can block
        // indefinitely for a non-rendezvous peer, or throw.
        connectToRendezvous(newGroup);

        return newGroup;
    }

    /**
     * Creates a new peer group with parent peerGroup.
     * 
     * @param name
     *            name of the peer group.
     * @param parentPeerGroup
     *            the parent group.
     * @return the new created peer group.
     * @throws IOException
     */
    private PeerGroup createNewPeerGroup(String name, PeerGroup parentPeerGroup)
            throws IOException {

        try {

            if (fLogger.isInfoEnabled()) {
                fLogger.info("create PeerGroup  '" + name + "'");
            }

            ModuleImplAdvertisement implAdv = parentPeerGroup
                    .getAllPurposePeerGroupImplAdvertisement();

            // GenerateID builds the group ID from the parent's ID and the name. The description is
            // always the same fixed text.
            return parentPeerGroup.newGroup(GenerateID
                    .createPeerGroupID(parentPeerGroup.getPeerGroupID(), name),
                    implAdv, name, "weta communication group");

        } catch (Exception e) {
            // Any exception, checked or runtime, is wrapped as an IOException that keeps it as the
            // cause.
            IOException ioException = new IOException(
                    "could not create peer group");
            ioException.initCause(e);
            throw ioException;
        }
    }

    protected PipeAdvertisement createPipeAdvertisment(PeerGroup peerGroup,
            String pipeName, String pipeServiceType) {

        // Builds a fresh advertisement. Its ID comes from the group ID and pipe name via
        // GenerateID, its type is the given one (for example PipeService.UnicastType or
        // PropagateType), and its name is pipeName.
        PipeAdvertisement pipeAdv = (PipeAdvertisement) AdvertisementFactory
                .newAdvertisement(PipeAdvertisement.getAdvertisementType());
        pipeAdv.setPipeID(GenerateID.createPipeId(peerGroup.getPeerGroupID(),
                pipeName));
        pipeAdv.setType(pipeServiceType);
        pipeAdv.setName(pipeName);
        return pipeAdv;
    }

    protected String getGroupKey(PeerGroup parentPeerGroup, String groupName) {
        // leaveGroup rebuilds the key from the group's own parent and name, so it only finds the
        // cache entry when both match the values used at join.
        return parentPeerGroup.getPeerGroupID().getUniqueValue() + groupName;
    }

    protected boolean isGroup(PeerGroup parentGroup, String groupName) {
        return fJoinedGroups.containsKey(getGroupKey(parentGroup, groupName));
    }

    /**
     * This method disconnects from rendevous peer and leaves the peer group.
     * 
     * 
     * @param peerGroup
     *            the peer group to leave
     * @throws IOException
     */
    protected void leaveGroup(PeerGroup peerGroup) throws IOException {

        // The group leaves the cache first, so isGroup and getPeerGroupByName stop finding it even
        // if resigning fails below.
        fJoinedGroups.remove(getGroupKey(peerGroup.getParentGroup(), peerGroup
                .getPeerGroupName()));

        RendezVousService rdvS = peerGroup.getRendezVousService();
        if (rdvS != null) {
            // the left group's events no longer concern this peer
            rdvS.removeListener(this);
            // disconnect all rendevous peers
            Enumeration rdvEnum = rdvS.getConnectedRendezVous();
            while (rdvEnum.hasMoreElements()) {
                PeerID element = (PeerID) rdvEnum.nextElement();
                rdvS.disconnectFromRendezVous(element);
            }
        }
        if (peerGroup.isRendezvous()) {
            rdvS.stopRendezVous();
        }
        MembershipService membership = peerGroup.getMembershipService();
        try {
            // Membership is resigned last, after the rendezvous links are cut. A
            // PeerGroupException is rethrown as an IOException that keeps the cause.
            membership.resign();
        } catch (PeerGroupException e) {
            IOException exception = new IOException(
                    "problems on leaving the group");
            exception.initCause(e);
            throw exception;
        }
    }

    protected PeerGroup getPeerGroupByName(PeerGroup parentPeerGroup,
            String groupName) {
        return (PeerGroup) fJoinedGroups.get(getGroupKey(parentPeerGroup,
                groupName));
    }

    protected PipeMsgListener getListener() {
        return fMessageListener;
    }

    public void shutdown() {

        // A peer that was never booted, or is already shut down, makes this a no-op.
        if (fNetPeerGroup == null) {
            return;
        }

        // Runs first because flushAllAdvertisements still needs fNetPeerGroup.
        flushAllAdvertisements();

        // Each cached group is stopped, released with stopApp and unref, and removed through the
        // iterator.
        Iterator iter = fJoinedGroups.values().iterator();
        while (iter.hasNext()) {
            PeerGroup peerGroup = (PeerGroup) iter.next();

            RendezVousService rdvS = peerGroup.getRendezVousService();

            // Stopped first: a rendezvous lists its clients here and refuses to disconnect them.
            if (peerGroup.isRendezvous()) {
                peerGroup.getRendezVousService().stopRendezVous();
            }

            // disconnect all rendevous peers
            Enumeration rdvEnum = rdvS.getConnectedRendezVous();
            while (rdvEnum.hasMoreElements()) {
                PeerID peerId = (PeerID) rdvEnum.nextElement();
                rdvS.disconnectFromRendezVous(peerId);
            }

            peerGroup.stopApp();
            peerGroup.unref();
            iter.remove();
        }

        fJoinedGroups.clear();
        fJoinedGroups = null;

        // The net peer group goes through the same steps as each child group: stop the rendezvous,
        // disconnect the connected rendezvous peers, then stopApp and unref.
        RendezVousService rdvS = fNetPeerGroup.getRendezVousService();
        if (fNetPeerGroup.isRendezvous()) {
            fNetPeerGroup.getRendezVousService().stopRendezVous();
        }

        // disconnect all rendevous peers
        Enumeration rdvEnum = rdvS.getConnectedRendezVous();
        while (rdvEnum.hasMoreElements()) {
            PeerID peerId = (PeerID) rdvEnum.nextElement();
            rdvS.disconnectFromRendezVous(peerId);
        }

        fNetPeerGroup.stopApp();
        fNetPeerGroup.unref();
        // Cleared so that a later shutdown call returns at the null check.
        fNetPeerGroup = null;
    }

    /**
     * Flushes all local advertisments
     */
    protected void flushAllAdvertisements() {

        // Fetches the locally cached advertisements of type ADV, with no attribute filter, and
        // flushes each one.
        DiscoveryService discovery = fNetPeerGroup.getDiscoveryService();

        try {

            Enumeration res = discovery.getLocalAdvertisements(
                    DiscoveryService.ADV, null, null);

            while (res.hasMoreElements()) {
                Advertisement adv = (Advertisement) res.nextElement();
                discovery.flushAdvertisement(adv);
            }
        } catch (IOException e) {
            // A discovery failure is only logged at debug level, so shutdown goes on regardless.
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Error on flushing advertisements. "
                        + e.getMessage());
            }
        }
    }

    private void sleep(int howLong) {
        try {
            Thread.sleep(howLong);
        } catch (InterruptedException e) {
            if (fLogger.isWarnEnabled()) {
                fLogger.warn("sleep interrupted");
            }
            // kept for the caller, so a waiting loop can end
            Thread.currentThread().interrupt();
        }
    }

    private void waitForRendezvousConnection(PeerGroup group) {

        if (fLogger.isInfoEnabled()) {
            fLogger.info("Connecting to Rendezvous '"
                    + group.getPeerGroupName() + "', seed at: "
                    + getSeedRendezvous());
        }

        RendezVousService rendezVousService = group.getRendezVousService();
        // No timeout: this waits until a rendezvous connects, this peer becomes one or the thread
        // is interrupted, retrying every 2000 ms.
        while (!rendezVousService.isConnectedToRendezVous()
                && !rendezVousService.isRendezVous()
                && !Thread.currentThread().isInterrupted()) {

            // The seed list is read again on each pass of the loop.
            List rdvs = getSeedRendezvous();

            // Explicit connect attempts happen only when isUseOnlySeedsRdv is set and seeds exist;
            // otherwise each pass just checks the service's state and sleeps.
            if (isUseOnlySeedsRdv() && !rdvs.isEmpty()) {
                Iterator iter = rdvs.iterator();
                while (iter.hasNext()) {
                    String seedRdv = (String) iter.next();
                    try {
                        rendezVousService
                                .connectToRendezVous(new EndpointAddress(
                                        seedRdv));
                    } catch (IOException e) {
                        // A failed seed is logged, and the loop moves on to the next seed.
                        if (fLogger.isErrorEnabled()) {
                            fLogger
                                    .error("could not connect to configured seed rendezvous '"
                                            + seedRdv + "'");
                        }
                    }
                }
            }

            if (fLogger.isInfoEnabled()) {
                fLogger.info("Waiting for Rendezvous Connection in group '"
                        + group.getPeerGroupName() + "', seed at: "
                        + getSeedRendezvous());
            }
            sleep(2000);
        }

        // Reaching here unconnected means the peer became a rendezvous itself or the thread was
        // interrupted.
        if (rendezVousService.isConnectedToRendezVous()) {
            if (fLogger.isInfoEnabled()) {
                fLogger.info("Connected to Rendezvous in group '"
                        + group.getPeerGroupName() + "'");
            }
        } else {
            if (fLogger.isInfoEnabled()) {
                fLogger.info("Not connected to Rendezvous in group '"
                        + group.getPeerGroupName() + "'");
            }
        }
    }

    /**
     * Peer names keyed by peer ID string, filled by loadPeerName. IDs that could not be resolved
     * are never stored, so each later lookup of them queries discovery again.
     */
    private Map fPeerNamesById = new HashMap();

    /**
     * Only logs, at info level. The client count always comes from the net peer group's rendezvous
     * service, whichever group sent the event.
     */
    public void rendezvousEvent(RendezvousEvent event) {
        if (fLogger.isInfoEnabled()) {
            fLogger
                    .info(JxtaUtil.getRendezvousEventName(event) + " ["
                            + idToName(event.getPeer()) + "]");

            fLogger.info("\t"
                    + fNetPeerGroup.getRendezVousService()
                            .getConnectedPeerIDs().size()
                    + " Clients Connected, ThreadCount : "
                    + Thread.activeCount());

        }
    }

    /**
     * A cache hit returns at once. A miss calls loadPeerName, which blocks for at least 2000 ms;
     * if the name is still unknown, the result is "id-unresolvable".
     */
    protected String idToName(String id) {

        String name = (String) fPeerNamesById.get(id);

        if (name == null) {
            loadPeerName(id);
            name = (String) fPeerNamesById.get(id);
        }

        if (name == null) {
            return "id-unresolvable";
        }

        return name;
    }

    private void loadPeerName(String id) {

        Enumeration advertisments = null;

        try {
            // Sends a remote query for PEER advertisements, passing the ID as the first argument.
            // It then waits a fixed 2000 ms and reads the local cache, so replies that arrive
            // later are missed by this call.
            fNetPeerGroup.getDiscoveryService().getRemoteAdvertisements(id,
                    DiscoveryService.PEER, null, null, 0);
            sleep(2000);
            advertisments = fNetPeerGroup.getDiscoveryService()
                    .getLocalAdvertisements(DiscoveryService.PEER, "PID", id);

            if (null == advertisments || !advertisments.hasMoreElements()) {
                return;
            }

            // If several advertisements match the ID, the last one's name is the one kept.
            while (advertisments.hasMoreElements()) {
                PeerAdvertisement peer = (PeerAdvertisement) advertisments
                        .nextElement();

                fPeerNamesById.put(id, peer.getName());
            }

        } catch (IOException e) {
            if (fLogger.isErrorEnabled()) {
                fLogger.error("problem on discovering local advertisments ");
            }
        }
    }

    private void clearJxtaHome(File jxtaHome) {
        if (fLogger.isInfoEnabled()) {
            fLogger.info("clearing jxta home");
        }
        deleteDirectoryRec(jxtaHome.getAbsolutePath());
    }

    // this is a simple cleanup method
    public static void deleteDirectoryRec(String dirPath) {
        File dir = new File(dirPath);
        if (dir.exists()) {
            String[] files = dir.list();
            for (int i = 0; i < files.length; i++) {
                File file = new File(dir, files[i]);
                if (file.isDirectory()) {
                    deleteDirectoryRec(file.getAbsolutePath());
                } else {
                    if (!file.delete()) {
                        if (fLogger.isErrorEnabled()) {
                            fLogger.error("Cannot delete file: "
                                    + file.getAbsolutePath());
                        }
                    }
                }
            }
            // Fails, and is logged, when any entry inside could not be deleted.
            if (!dir.delete()) {
                if (fLogger.isErrorEnabled()) {
                    fLogger.error("Cannot delete directory: "
                            + dir.getAbsolutePath());
                }
            }
        }
    }
}
