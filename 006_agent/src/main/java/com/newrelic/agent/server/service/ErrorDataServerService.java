/*
 * Decodes one error report from a binary stream and hands it to the agent's default error service.
 * handle checks the service version, readRequest_v1 reads the fields in a fixed order, and a
 * private HttpTracedError subclass carries them.
 */
package com.newrelic.agent.server.service;

import com.newrelic.agent.Agent;
import com.newrelic.agent.errors.HttpTracedError;
import com.newrelic.agent.server.AgentServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

public class ErrorDataServerService
{
    /**
     * Fields must be read in exactly this order: timestamp, status, metric name, path, message,
     * then the parameter hash. The timestamp is divided by 1000, so 1,234,567 becomes 1,234.
     */
    public void readRequest_v1(DataInputStream in) throws IOException
    {
        long timestamp = in.readLong()/1000;
        int responseStatus = in.readInt();
        String frontendMetricName = in.readUTF();
        String requestPath = in.readUTF();
        String errorMessage = in.readUTF();
        Map errorParameters = AgentServer.readHash(in);
        
        System.out.println("error: " + frontendMetricName + " " + requestPath + " " + errorMessage);
        
        CustomTracedError error = new CustomTracedError(frontendMetricName, responseStatus, errorMessage,
            requestPath, errorParameters, timestamp);
        
        Agent.instance().getDefaultRPMService().getErrorService().reportError(error);
        
    }
    
    /**
     * Returns its parameters straight from the received map and answers false when asked whether
     * it increments the error metric.
     */
    private static class CustomTracedError extends HttpTracedError
    {
        private Map params;
        
        public CustomTracedError(String frontendMetricName, int responseStatus, String errorMessage, String requestPath, Map errorParameters, long timestamp)
        {
            super(frontendMetricName, responseStatus, errorMessage, requestPath, errorParameters, timestamp);
            this.params = errorParameters;
        }
        
        @Override
        public Object getParams()
        {
            return params;
        }

        @Override
        public boolean incrementsErrorMetric()
        {
            return false;
        }
        
        
    }

    /**
     * Only version 1 is accepted; any other version throws before a byte of the request is read.
     */
    public static void handle(DataInputStream in, short serviceVersion) throws Exception
    {
        if (serviceVersion != 1) throw new Exception("bad metric_data service version: " + serviceVersion);
        
        ErrorDataServerService service = new ErrorDataServerService();
        service.readRequest_v1(in);
    }

}
