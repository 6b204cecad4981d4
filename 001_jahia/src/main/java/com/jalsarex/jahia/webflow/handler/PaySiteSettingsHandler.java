/*
 * Keeps a site's payment settings and admin settings as properties of the "pay-settings" and
 * "pay-admin-settings" child nodes of the site node, filling the flow models from them and writing
 * them back. Saving the main settings first checks the merchant id against the site's store code
 * with the currently mounted pay client. It then writes the properties and pages, saves the
 * session, rebuilds the site's pay mount point and checks the new client. The stored admin URL is
 * also the base of the merchant admin URLs returned for the iframe. Failures are logged and turned
 * into message codes.
 */
package com.jalsarex.jahia.webflow.handler;

import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.account.AccountClient;
import com.jalsarex.jahia.factory.PayProviderFactory;
import com.jalsarex.jahia.util.CFUtil;
import com.jalsarex.jahia.webflow.MessageBuilder;
import com.jalsarex.jahia.webflow.model.paySiteSettings.PaySiteAdminModel;
import com.jalsarex.jahia.webflow.model.paySiteSettings.PaySiteModel;

import javax.jcr.RepositoryException;

import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.render.RenderContext;
import org.springframework.binding.message.MessageContext;

public class PaySiteSettingsHandler extends AbstractSettingsHandler {

  /**
   * Init admin model
   */
  public void initAdminModel(final RenderContext renderContext,
                             final MessageContext messageContext, final PaySiteAdminModel model) {

    try {
      JCRNodeWrapper site = renderContext.getSite();
      // The admin URL stays unset when the node or property is absent; a repository error is only
      // logged and gives the user no message.
      if (site.hasNode("pay-admin-settings")) {
        JCRNodeWrapper settings = site.getNode("pay-admin-settings");
        if (settings.hasProperty("pay:adminUrl")) {
          model.setAdminUrl(settings.getProperty("pay:adminUrl").getString());
        }
      }
    } catch (RepositoryException ex) {
      logger.error("Unabled to initialize settings", ex);
    }

  }

  /**
   * Save admin backend settings
   */
  public void saveAdmin(final RenderContext renderContext,
                        final MessageContext messageContext, final PaySiteAdminModel model) {

    try {
      JCRNodeWrapper site = renderContext.getSite();
      JCRNodeWrapper settings;
      if (!site.hasNode("pay-admin-settings")) {
        // The node is created with its node type on the first save and reused afterwards; nothing
        // is persisted until the session save below.
        settings = site.addNode("pay-admin-settings", "pay:payAdminSettings");
      } else {
        settings = site.getNode("pay-admin-settings");
      }
      settings.setProperty("pay:adminUrl", model.getAdminUrl());
      settings.getSession().save();

      messageContext.addMessage(new MessageBuilder()
          .code("pay_paySiteSettings.flow.admin.msg.success").info()
          .source("global"));

    } catch (RepositoryException ex) {
      logger.error("Unabled to validate settings", ex);
      messageContext.addMessage(new MessageBuilder()
          .code("pay_paySiteSettings.flow.admin.msg.error.unknown")
          .error());
    }

  }

  /**
   * Init form with default values
   */
  public void initSettingsModel(RenderContext renderContext, MessageContext messageContext,
                                PaySiteModel model) {

    try {
      JCRSiteNode site = renderContext.getSite();
      // The default cookie name is set first, so it stays when the node or property is missing and
      // is overridden by a stored value.
      model.setCookieSessionName("mogopay_uuid");
      JCRNodeWrapper settings = null;

      if (site.hasNode("pay-settings")) {
        settings = site.getNode("pay-settings");

        // Each property is copied only when present, so an absent one leaves that model field as
        // it was.
        if (settings.hasProperty("pay:baseUrl")) {
          model.setBaseUrl(settings.getProperty("pay:baseUrl").getString());
        }
        if (settings.hasProperty("pay:merchantId")) {
          model.setMerchantId(settings.getProperty("pay:merchantId").getString());
        }
        if (settings.hasProperty("pay:secretKey")) {
          model.setSecretKey(settings.getProperty("pay:secretKey").getString());
        }

        if (settings.hasProperty("pay:cookieSessionName")) {
          model.setCookieSessionName(settings.getProperty("pay:cookieSessionName").getString());
        }

        if (settings.hasProperty("pay:billPageFormat")) {
          model.setBillPageFormat(settings.getProperty("pay:billPageFormat").getString());
        }

        if (settings.hasProperty("fromEmail")) {
          model.setFromEmail(settings.getProperty("fromEmail").getString());
        }

        if (settings.hasProperty("fromName")) {
          model.setFromName(settings.getProperty("fromName").getString());
        }
      }

      // settings is still null here when the site has no "pay-settings" node, and it is passed
      // that way to each page lookup.
      initPageModel(model, site, settings, "loginPage", "login", "pay");
      initPageModel(model, site, settings, "createUserPage", "create-user", "pay");
      initPageModel(model, site, settings, "emailValidationPage", "email-validation",
          "pay");
      initPageModel(model, site, settings, "myAccountPage", "my-account-parent/my-account", "pay");
      initPageModel(model, site, settings, "wishlistPage", "my-account-parent/wishlists", "pay");

    } catch (RepositoryException ex) {
      logger.error("Unabled to initialize settings", ex);
    }

  }

  /**
   * Validate and save form
   */
  public void saveSettings(final RenderContext renderContext,
                           final MessageContext messageContext, final PaySiteModel model) {

    try {

      // The client is fetched before anything is saved, so the first check uses the settings
      // already mounted. With no client yet the check is skipped and the result stays OK.
      PayProviderFactory payProviderFactory = PayProviderFactory.getInstance();
      PayClient payClient = payProviderFactory.getClient(renderContext.getSite()
          .getIdentifier());

      JCRSiteNode site = renderContext.getSite();
      String storeCode = CFUtil.getStoreCode(site);
      AccountClient.CheckSettingResult checkSettingResult =
          AccountClient.CheckSettingResult.OK;

      if (payClient != null) {
        checkSettingResult =
            AccountClient.checkSettings(payClient, model.getMerchantId(), storeCode);
      }

      // A bad store code stops here, before anything is written, so the stored settings stay
      // unchanged.
      if (checkSettingResult == AccountClient.CheckSettingResult.BAD_STORE_CODE) {
        messageContext.addMessage(new MessageBuilder()
            .code("pay_paySiteSettings.flow.settings.msg.warning.bad.store.code")
            .error());
        return;
      }


      JCRNodeWrapper settings;
      if (!site.hasNode("pay-settings")) {
        settings = site.addNode("pay-settings", "pay:paySettings");
      } else {
        settings = site.getNode("pay-settings");
      }

      // Every property is written from the model, even an empty one; under JCR rules a null value
      // removes the property instead.
      settings.setProperty("pay:baseUrl", model.getBaseUrl());
      settings.setProperty("pay:merchantId", model.getMerchantId());
      settings.setProperty("pay:secretKey", model.getSecretKey());
      settings.setProperty("pay:cookieSessionName", model.getCookieSessionName());
      settings.setProperty("pay:billPageFormat", model.getBillPageFormat());
      settings.setProperty("fromEmail", model.getFromEmail());
      settings.setProperty("fromName", model.getFromName());

      // setPage may add its own messages, and all node changes are persisted together by the
      // single session save below.
      setPage(model, settings, "loginPage", "login", messageContext, "pay");
      setPage(model, settings, "createUserPage", "create-user", messageContext, "pay");
      setPage(model, settings, "emailValidationPage", "email-validation", messageContext, "pay");
      setPage(model, settings, "myAccountPage", "my-account-parent/my-account", messageContext, "pay");
      setPage(model, settings, "wishlistPage", "my-account-parent/wishlists", messageContext, "pay");


      site.getSession().save();

      // The mount point is deleted and recreated after the save, so the client fetched next is
      // built from the settings just stored.
      payProviderFactory.deleteMountPoint(site);
      payProviderFactory.createMountPoint(site);

      payClient = payProviderFactory.getClient(renderContext.getSite()
          .getIdentifier());

      // The second check passes a null merchant id and acts only on BAD_ID, which yields a
      // warning; the success message below is added either way.
      checkSettingResult = AccountClient.checkSettings(payClient, null, storeCode);
      if (checkSettingResult == AccountClient.CheckSettingResult.BAD_ID) {
        messageContext.addMessage(new MessageBuilder()
            .code("pay_paySiteSettings.flow.settings.msg.warning.bad.settings")
            .warn());
      }

      messageContext.addMessage(new MessageBuilder()
          .code("pay_paySiteSettings.flow.settings.msg.success").info());

    } catch (RepositoryException ex) {
      logger.error("Unabled to validate settings", ex);
      messageContext.addMessage(new MessageBuilder()
          .code("pay_paySiteSettings.flow.settings.msg.error.unknown")
          .error());
    } catch (Exception ex) {
      // Any non-repository exception, including one from the client calls, is reported with the
      // chosen-page error code.
      logger.error("Unabled to validate settings", ex);
      messageContext.addMessage(new MessageBuilder()
          .code("pay_paySiteSettings.flow.settings.msg.error.unvalidChosenPage")
          .error());
    }

  }

  /**
   * Build URL for IFrame
   */
  public String buildIFrameUrl(final RenderContext renderContext,
                               final MessageContext messageContext) {

    // Returns the admin URL plus the merchant page path and the locale's language, e.g. "fr" ends
    // the URL with "?lang=fr". It returns null with an error message when the site has no admin
    // URL or when anything fails.
    try {
      JCRNodeWrapper site = renderContext.getSite();

      if (site.hasNode("pay-admin-settings")
          && site.getNode("pay-admin-settings").hasProperty("pay:adminUrl")) {
        return site.getNode("pay-admin-settings").getProperty("pay:adminUrl").getString() +
            "/static/admin/html/merchant.html?lang=" + renderContext.getMainResourceLocale().getLanguage();
      }

      messageContext.addMessage(new MessageBuilder().code(
          "pay_paySiteSettings.flow.iframe.msg.error.site.is.not.paySiteAdmin").error());

    } catch (Exception ex) {
      logger.error("Unabled to build iframe url", ex);
      messageContext.addMessage(new MessageBuilder().code(
          "pay_paySiteSettings.flow.iframe.msg.error.unknown").error());
    }

    return null;

  }

  /**
   * Works like buildIFrameUrl but adds profile=true before the lang parameter, with the same null
   * return and messages on failure.
   */
  public String buildProfilUrl(final RenderContext renderContext,
                               final MessageContext messageContext) {

    try {
      JCRNodeWrapper site = renderContext.getSite();

      if (site.hasNode("pay-admin-settings")
          && site.getNode("pay-admin-settings").hasProperty("pay:adminUrl")) {
        return site.getNode("pay-admin-settings").getProperty("pay:adminUrl").getString() +
            "/static/admin/html/merchant.html?profile=true&lang=" + renderContext.getMainResourceLocale().getLanguage();
      }

      messageContext.addMessage(new MessageBuilder().code(
          "pay_paySiteSettings.flow.iframe.msg.error.site.is.not.paySiteAdmin").error());

    } catch (Exception ex) {
      logger.error("Unabled to build iframe url", ex);
      messageContext.addMessage(new MessageBuilder().code(
          "pay_paySiteSettings.flow.iframe.msg.error.unknown").error());
    }

    return null;

  }

}
