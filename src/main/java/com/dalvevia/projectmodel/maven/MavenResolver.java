package com.dalvevia.projectmodel.maven;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;

class MavenResolver {



    /**
     * An explicit version wins. Otherwise the nearest module with a matching groupId and
     * artifactId entry decides, even if that entry's version is null.
     */
    private String dependencyVersion( InternalMavenModule module, Dependency dep  ){

        if( dep.getVersion() != null )
            return dep.getVersion();
        
        InternalMavenModule parent = module;

        while( parent != null ){

            Model model = parent.getModel();

            if( model != null && model.getDependencyManagement() != null ){

                for( Dependency managed : model.getDependencyManagement().getDependencies() ){

                    if( managed.getGroupId().equals(dep.getGroupId()) &&
                        managed.getArtifactId().equals(dep.getArtifactId()) ){

                            return managed.getVersion();
                    }
                }

            }

            parent = parent.getParentModule();
        }    

        return null;

    }


    private String dependencyScope( InternalMavenModule module, Dependency dep  ){

        if( dep.getScope() != null )
            return dep.getScope();
        
        InternalMavenModule parent = module;

        while( parent != null ){

            Model model = parent.getModel();

            if( model != null && model.getDependencyManagement() != null ){

                for( Dependency managed : model.getDependencyManagement().getDependencies() ){

                    if( managed.getGroupId().equals(dep.getGroupId()) &&
                        managed.getArtifactId().equals(dep.getArtifactId()) ){

                            return managed.getScope();
                    }
                }

            }

            parent = parent.getParentModule();
        }    

        return null;

    }


    Set<MavenDependency> getAllDependenciesOf( InternalMavenModule module, String... scopes ){

        Properties allProperties = allProperties(module);

        Set<MavenDependency> dependencies = new HashSet<MavenDependency>();

        InternalMavenModule parent = module;

        while( parent != null ){

            for( Dependency d : parent.getDependencies() ){

                MavenDependency md = new MavenDependency(d);

                // The version is resolved from the module upward, as the scope is, so a dependency
                // inherited from an ancestor sees the management entries of its descendants.
                String version = dependencyVersion(module, d);

                if( version != null ){

                    version = injectProperties(version, allProperties);
                    md.setVersion(version);

                }

                /*
                 * A dependency can be imported from a parent with a specific scope. If such dependency
                 * has no scope (that is, default compile) then it can be promoted to the scope declared
                 * as visible for its child module. 
                 * However, a child can override the scope of an imported dependency.
                 */
                String scope = dependencyScope( module, d );

                md.setScope( scope );             

                if( isVisible(md, scopes) )
                dependencies.add(md);

            }

            parent = parent.getParentModule();
        }

        return dependencies;

    }


    /**
     * An empty scope list accepts everything, and a dependency with no scope is always kept.
     */
    private boolean isVisible( MavenDependency d, String[] scopes ){

        if( scopes.length == 0 )
            return true;

        if( d.getScope() == null )
            return true;
        
        for( int i = 0; i < scopes.length; ++i ){
        
            String scope = scopes[i];
            
            if( scope.equals(d.getScope() ))
                return true;
        }

        return false;

    }


    /**
     * Collects properties from the module up to the root. A key defined in both a child and an
     * ancestor keeps the child's value, as in injectProperties.
     */
    private Properties allProperties(InternalMavenModule module){

        Properties properties = new Properties();
        InternalMavenModule parent = module;

        while( parent != null ){

            Properties moduleProperties = parent.getProperties();
            moduleProperties.forEach(properties::putIfAbsent);
            parent = parent.getParentModule();
        }

        return properties;

    }



    /**
     * Applies each module's properties in turn, child first, so the child's value wins. Unknown
     * placeholders are left as they are.
     */
    String injectProperties( InternalMavenModule module, @Nullable String value ){

        InternalMavenModule parent = module;
        
        String injected = value;
        
        if( injected != null && injected.contains("${") )
        while( parent != null ){
        
            Properties properties = parent.getProperties();

            injected = injectProperties( injected, properties );

            parent = parent.getParentModule();
        }
        
        
        return injected;

    }




    /**
     * Literal substitution, e.g. "${v}-x" with v=1.2 gives "1.2-x".
     */
    private String injectProperties( String value , Properties properties ){

        if( value != null )
        for( Map.Entry<Object, Object> p : properties.entrySet() ){

            value = value.replace("${" + p.getKey() + "}", p.getValue().toString());
        }

        return value;

    }

}
