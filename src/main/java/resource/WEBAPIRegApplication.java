/*
 * Builds the Jersey resource configuration for the HTTP OLAP server: services bound to the current
 * server, JSON support, request logging, login authentication, exception mapping and a version
 * filter.
 */
package resource;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import kd.bos.olap.server.CoreService;
import kd.bos.olap.server.DbManageService;
import kd.bos.olap.server.HttpOlapServer;
import kd.bos.olap.server.SeverVersionRequestFilter;
import kd.bos.olap.server.security.WebAccountService;
import kd.bos.olap.server.security.exception.WebExceptionMapperSupport;
import kd.bos.olap.server.security.filter.LoginAuthFilter;

import org.glassfish.jersey.filter.LoggingFilter;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class WEBAPIRegApplication extends ResourceConfig {
    public WEBAPIRegApplication() {
        // One server instance is fetched once and shared by the three services constructed with it
        // below.
        final HttpOlapServer server = HttpOlapServer.Companion.getCurrent();
        this.register(new CoreService(server));
        this.register(new DbManageService(server));
        // 注册json格式包
        this.register(JacksonJsonProvider.class);
        // Clearing the root logger's java.util.logging handlers before installing the bridge sends
        // those records through SLF4J only, instead of printing them twice.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
        // 注册日志信息的 feature
        this.register(LoggingFilter.class);
        this.register(LoginAuthFilter.class);
        this.register(WebExceptionMapperSupport.class);
        this.register(new WebAccountService(server));
        this.register(new SeverVersionRequestFilter());
    }

}
