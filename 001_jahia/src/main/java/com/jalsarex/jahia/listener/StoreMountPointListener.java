package com.jalsarex.jahia.listener;

import org.jahia.services.content.MountPointListener;

/**
 * Gérer le contenu pour le point de montage store
 */
public class StoreMountPointListener extends MountPointListener {
	@Override
	public String[] getNodeTypes() {
		// Only nodes of type store:mountPoint are handled by this listener.
		return new String[] {"store:mountPoint"};
	}

	@Override
	public String getPath() {
		return null;
	}
}
