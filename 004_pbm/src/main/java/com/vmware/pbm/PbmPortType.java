package com.vmware.pbm;

import jakarta.jws.WebService;

/**
 * The PBM web-service port that {@link PbmService#getPbmPort()} returns, as bound in
 * pbmService.wsdl.
 */
@WebService(name = "PbmPortType", targetNamespace = "urn:pbm")
public interface PbmPortType {


}
