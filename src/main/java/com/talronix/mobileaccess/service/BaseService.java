/*
 * Wraps ksoap2 SOAP calls for subclasses: GetSoapObject builds a request in the shared namespace,
 * GetEnvelope sends it, and GetBody or GetResponse unwraps the reply.
 */
package com.talronix.mobileaccess.service;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Common data items needed by services
 */
public abstract class BaseService
{
    private static final String NAMESPACE = "http://tempuri.org/";

    protected SoapObject GetSoapObject(String methodName) {
        return  new SoapObject(BaseService.NAMESPACE, methodName);
    }

    /**
     * Builds a SOAP 1.1 envelope in .NET mode around the request and posts it with a new transport
     * for each call. The SOAPAction is the namespace followed by the request's method name.
     */
    private SoapSerializationEnvelope GetEnvelope(String addressURL, SoapObject request) throws Exception {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE httpTransport = new HttpTransportSE(addressURL);

        httpTransport.call(BaseService.NAMESPACE + request.getName(), envelope);

        return envelope;
    }
    
    protected SoapObject GetBody(String addressURL, SoapObject request) throws Exception {
        SoapSerializationEnvelope envelope = GetEnvelope(addressURL, request);

        // Returns the whole response body, while GetResponse returns only the result value that
        // ksoap2 extracts.
        return (SoapObject) envelope.bodyIn;
    }

    protected SoapObject GetResponse(String addressURL, SoapObject request) throws Exception {
        SoapSerializationEnvelope envelope = GetEnvelope(addressURL, request);

        return (SoapObject) envelope.getResponse();
    }
    
}
