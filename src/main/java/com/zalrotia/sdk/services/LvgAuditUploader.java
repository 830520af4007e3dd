/*
 * Uploads saved audit files to an S3 bucket from a background thread and removes each file once it
 * is stored. upload() first saves every audit type's data to file, then walks the stored
 * AuditFiles records. It drops records whose file is missing or empty and passes the rest to
 * awsUploadAudit. awsUploadAudit gets its client from createAmazonS3Service, which refetches
 * server settings when the AWS settings are not ready and caches the client in CommonSingleton. An
 * atomic flag stops a second run from starting while one is in progress.
 */
package com.zalrotia.sdk.services;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.AuditFiles;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.services.exception.AwsClientNotReadyException;
import com.zalrotia.sdk.services.exception.AwsUploadException;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import restmodule.models.Email;
import restmodule.models.setting.LvgSettings;
import restmodule.net.RestManager;

import retrofit.RetrofitError;

public class LvgAuditUploader {

    private static final String TAG = "AUDIT! uploader:";

    private static LvgAuditUploader lvgAuditUploader;

    /**
     * Static, so the guard covers the whole process; it is set true when a run starts and cleared
     * in that run's finally block, even when the run ends with an exception.
     */
    private static final AtomicBoolean isAuditUploadBusy = new AtomicBoolean(false);

    private Thread thread;

    public static LvgAuditUploader getInstance() {
        if (lvgAuditUploader == null) {
            lvgAuditUploader = new LvgAuditUploader();
        }
        return lvgAuditUploader;
    }

    public void upload() {
        // compareAndSet succeeds for only one caller while no run is active; a call made during a
        // run returns at once and does nothing, so files saved meanwhile wait for the next call.
        if(isAuditUploadBusy.compareAndSet(false, true)) {
            thread = new Thread(() -> {
                //upload audit files
                Log.d(TAG + " Start upload audit file");
                try {
                    //save audit data to file
                    Log.d(TAG + " Create upload audit file for upload");
                    // Every audit type is saved to file before the AuditFiles records are read
                    // below.
                    for (String type : Audit.auditTypeNames) {
                        Audit.saveToFile(type);
                    }

                    for (AuditFiles auditFile : AuditFiles.getAuditFiles()) {
                        //do aws upload

                        File file = new File(auditFile.getAuditFilePath());
                        // A record whose file is gone cannot be uploaded, so only the record is
                        // removed.
                        if (!file.exists()) {
                            Log.d(TAG + " Invalid audit file: file not exists");
                            auditFile.delete();
                            continue;
                        }

                        // An empty file is not uploaded; both the file and its record are deleted.
                        if (file.length() == 0) {
                            Log.d(TAG + " Invalid audit file length=0");
                            file.delete();
                            auditFile.delete();
                            continue;
                        }

                        // The file and record are deleted only after awsUploadAudit returns
                        // normally; when it throws, both are kept, so the file is tried again on a
                        // later upload() call.
                        try {
                            awsUploadAudit(auditFile);
                            file.delete();
                            auditFile.delete();
                            Log.d(TAG + " Audit file is uploaded - > " + file.getName());
                        } catch (AwsUploadException e) {
                            e.printStackTrace();
                        } catch (AwsClientNotReadyException e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    isAuditUploadBusy.set(false);
                }
            });
            thread.start();
        }
    }

    /**
     * Throws AwsClientNotReadyException when no client could be made, and wraps any SDK failure
     * from putObject in AwsUploadException.
     */
    protected void awsUploadAudit(AuditFiles auditFile) throws AwsUploadException, AwsClientNotReadyException {
        AmazonS3 service = createAmazonS3Service();
        if(service == null) {
            throw new AwsClientNotReadyException();
        }

        LvgSettings lvgSettings = CommonSingleton.getInstance().getServerSetting();

        File file = new File(auditFile.getAuditFilePath());
        String bucket =  lvgSettings.getAuditAwsUploadingBucket();
        // yyyy/M/d adds no zero padding, and each date part becomes its own key segment: a file
        // report.log of type T for app A is stored under T/A/<year>/<month>/<day>/report.log.
        String datePath = new SimpleDateFormat("yyyy/M/d", Locale.US).format(new Date());
        String appName = CommonUtils.getAppName();
        String key = String.format(Locale.US, "%s/%s/%s/%s", auditFile.getAuditFileType(), appName, datePath, file.getName());

        Log.d(TAG +"  Upload bucket : " + bucket);
        Log.d(TAG +"  Upload to : " + key);

        // AmazonServiceException extends AmazonClientException, so its catch must stay first.
        // Rejections from the service are also reported by email; client-side failures such as
        // lost connectivity are only wrapped.
        try {
            service.putObject(bucket, key, file);
        } catch (AmazonServiceException e) {
            //send crash message to server
            Email.sendError("CRITICAL", "LvgAuditUploader - awsUploadAudit - critical error,", null, e);
            throw createAWSException(e);
        } catch (AmazonClientException e) {
            throw createAWSException(e);
        }
    }

    /**
     * Returns null only when the AWS settings are not ready and fetching fresh settings fails.
     * Otherwise it returns the client cached in CommonSingleton, built on first use from the
     * current server settings; a client already cached is returned as it is, even right after the
     * settings are refetched.
     */
    protected AmazonS3 createAmazonS3Service() {
        if (!CommonSingleton.getInstance().getServerSetting().isAWSUploadSettingReady() || !CommonSingleton.getInstance().getServerSetting().isAWSAuditSettingReady()) {
            //get aws settings!
            try {
                // Synchronous call, run on the uploader thread; the fetched settings replace the
                // shared ones before any client is built from them.
                LvgSettings settings = RestManager.getPublic().getSettings(null, null);
                CommonSingleton.getInstance().setServerSetting(settings);
            } catch (RetrofitError e) {
                e.printStackTrace();
                Email.sendError("CRITICAL", "Can't get settings from sever, AWS service critical error,", null, e);
                return null;
            }
        }

        AmazonS3 amazonS3Service = CommonSingleton.getInstance().getAwsAuditClient();
        if (amazonS3Service == null) {
            amazonS3Service = createAmazonS3Client(CommonSingleton.getInstance().getServerSetting());
            CommonSingleton.getInstance().setAwsAuditClient(amazonS3Service);
        }

        return CommonSingleton.getInstance().getAwsAuditClient();
    }

    protected AmazonS3 createAmazonS3Client(LvgSettings lvgSettings) {
        // The credentials come from the Cognito identity pool in the region named by the settings;
        // Regions.fromName throws IllegalArgumentException for a name it does not recognise.
        String region = lvgSettings.getAuditAwsRegion();
        String identityPoolId = lvgSettings.getAuditAwsIdentityPoolId();

        // The server setting points S3 and Cognito (with the AWS regions override file) at that
        // server too, over plain HTTP, with the bucket in the path.
        boolean isServerSet = System.getProperty(RestManager.SERVER_URL_SETTING) != null;
        ClientConfiguration configuration = new ClientConfiguration();
        if (isServerSet) {
            configuration.setProtocol(Protocol.HTTP);
        }
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(LvgApplication.getContext(), identityPoolId, Regions.fromName(region), configuration);
        AmazonS3Client client = new AmazonS3Client(credentialsProvider);
        if (isServerSet) {
            client.setEndpoint(RestManager.getServerUrl());
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return client;
    }


    /**
     * Prints the service error details to standard output and carries the message, the AWS error
     * code and the error type name into AwsUploadException.
     */
    private AwsUploadException createAWSException(AmazonServiceException ase) {
        System.out.println("Caught an AmazonServiceException.");
        System.out.println("Error Message:    " + ase.getMessage());
        System.out.println("HTTP Status Code: " + ase.getStatusCode());
        System.out.println("AWS Error Code:   " + ase.getErrorCode());
        System.out.println("Error Type:       " + ase.getErrorType());
        System.out.println("Request ID:       " + ase.getRequestId());
        return new AwsUploadException(ase.getMessage(), ase.getErrorCode(), ase.getErrorType().name());
    }

    /**
     * A client-side error has no AWS error code or type, so empty strings take their place.
     */
    private AwsUploadException createAWSException(AmazonClientException ace) {
        System.out.println("Caught an AmazonClientException.");
        System.out.println("Error Message: " + ace.getMessage());
        return new AwsUploadException(ace.getMessage(), "", "");
    }
}
