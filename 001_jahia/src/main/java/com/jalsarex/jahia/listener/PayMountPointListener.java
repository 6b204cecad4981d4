package com.jalsarex.jahia.listener;

import org.jahia.services.content.MountPointListener;

/**
 * Gérer le contenu pour le point de montage pay
 */
public class PayMountPointListener extends MountPointListener {
	@Override
	public String[] getNodeTypes() {
		// Only nodes of type pay:mountPoint are handled by this listener.
		return new String[] {"pay:mountPoint"};
	}

	@Override
	public String getPath() {
		return null;
	}
}
